package com.talvador.smibridge;

import java.util.List;

import com.taldatec.smiparser.SMIRepository;
import com.talvador.smi.CompilationResult;
import com.talvador.smi.SmiError;

/**
 * A compilation result that also carries the parse tree of the source, if it was asked for.
 */
public class ExtCompilationResult extends CompilationResult {

  private SMIRepository smiRepository;

  /**
   * Creates a compilation result.
   * @param sourceName
   *    the name of the compiled source.
   * @param moduleNames
   *    the compiled modules, or <code>null</code> if the source failed.
   * @param smiErrorList
   *    the errors sorted by position; empty on success.
   * @param archiveName
   *    the ZIP file the source was taken from, or <code>null</code>.
   * @param smiRepository
   *    the parse tree of the source, or <code>null</code>.
   */
  public ExtCompilationResult(String sourceName, List<String> moduleNames,
                              List<SmiError> smiErrorList, String archiveName,
                              SMIRepository smiRepository) {
    super(sourceName, moduleNames, smiErrorList, archiveName);
    this.smiRepository = smiRepository;
  }

  public SMIRepository getSmiRepository() {
    return smiRepository;
  }
}
