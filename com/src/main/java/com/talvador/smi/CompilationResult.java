package com.talvador.smi;

import java.util.List;

/**
 * The outcome of compiling one source: the compiled module names on success, the errors on
 * failure.
 */
public class CompilationResult {

  private String sourceName;
  private List<String> moduleNames;
  private List<SmiError> smiErrorList;
  private String archiveName;

  /**
   * Creates a compilation result.
   * @param sourceName
   *    the name of the compiled source.
   * @param moduleNames
   *    the compiled modules, or <code>null</code> if the source failed.
   * @param smiErrorList
   *    the errors sorted by position; <code>null</code> or empty on success.
   * @param archiveName
   *    the ZIP file the source was taken from, or <code>null</code>.
   */
  public CompilationResult(String sourceName, List<String> moduleNames,
                           List<SmiError> smiErrorList, String archiveName) {
    this.sourceName = sourceName;
    this.moduleNames = moduleNames;
    this.smiErrorList = smiErrorList;
    this.archiveName = archiveName;
  }

  public String getSourceName() {
    return sourceName;
  }

  public List<String> getModuleNames() {
    return moduleNames;
  }

  public List<SmiError> getSmiErrorList() {
    return smiErrorList;
  }

  public String getArchiveName() {
    return archiveName;
  }

  /**
   * Tells whether the source was compiled without errors.
   * @return
   *    <code>true</code> if module names are set and no error is reported.
   */
  public boolean isSuccess() {
    return (moduleNames != null) && ((smiErrorList == null) || smiErrorList.isEmpty());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[sourceName=" + sourceName +
        ",archiveName=" + archiveName + ",moduleNames=" + moduleNames +
        ",errors=" + smiErrorList + "]";
  }
}
