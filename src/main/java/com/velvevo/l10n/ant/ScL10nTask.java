/*
 * Builds and runs an L10nSourceCompiler from an Ant task's attributes and nested elements. Ant
 * calls the setters and add methods while it reads the build file, then calls execute. execute
 * gathers the source files from every nested path plus the single sourceFile, copies each option
 * onto the compiler, adds the XLIFF import files, and runs it. Any exception during the run is
 * logged at error level. It fails the build only when failOnError is true.
 */
package com.velvevo.l10n.ant;

import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.apps.L10nSourceCompiler;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 * An Ant Task to manage multi L10n.
 */
public class ScL10nTask extends Task {
    
  // Vector of path fichiers à traiter.
  private Vector<Path> fSourceFiles = new Vector<Path>();
  // L'unique fichier à traiter donné par l'utilisateur
  protected File fSourceFile = null;
  // Le fichier cible.
  protected File fDestFile = null;
  // Détermine si ant doit se terminer par une exception s'il y a eu des erreurs au niveau du compilateur.
  private boolean fFailOnError = true;

  // Vector of path fichiers Xliff à importer
  protected Vector<Path> fXliffImportFiles = new Vector<Path>();
  // Le fichier Xliff à exporter.
  protected File fXliffExportFile = null;
  /**
   * Passed to the compiler only together with fXliffExportFile, as is
   * fXliffExportExcludeUriRegexp; without an export file, neither value reaches the compiler.
   */
  protected boolean fXliffExportUseUriParam = false;
  protected String fXliffExportExcludeUriRegexp = null;

  /**
   * The boolean options below are passed to the compiler on every run, so their defaults here
   * override whatever the compiler's own defaults are.
   */
  protected boolean fCopyAllFiles = true;
  protected boolean fLocalizePropertiesFormat = false;
  protected boolean fLocalizePropertiesUtf8Format = false;
  protected boolean fLocalizeDtdEntitiesFormat = false;
  protected boolean fPublishTextForCommandInError = true;
  /**
   * Not passed directly; execute turns it into a stage mask for the compiler's error logging.
   */
  protected boolean fLogErrorForMissingEntryInDic = true;
  protected boolean fOpenAndLocalizeJars = true;
  protected boolean fExcludeRootFolderAsPrefix = false;
  /**
   * Defaults to "/" and is forwarded unless set to null, in which case the compiler keeps its own
   * prefix.
   */
  protected String fPrefixForUriSource = "/";
  /**
   * Both URI resolver values stay null unless set, and execute forwards each one only when it is
   * non-null.
   */
  protected String fUriResolverRegexp = null;
  protected String fUriResolverReplacement = null;
  /**
   * Forwarded even when null, unlike the URI settings.
   */
  protected String fStep = null;
  protected boolean fXliffExportAddNoteForDuplicates = false;

  /**
   * Ant creates the task through this no-argument constructor before applying attributes.
   */
  public ScL10nTask() {
      super();
  }
  
  /*******************************************************************************************************
   *   OVERRIDE de TASK                                                                                  *
   *******************************************************************************************************/

  /**
   * Execute la compilation d'un texte.
   */
  public void execute() {
    if (fSourceFiles==null && fSourceFile==null) throw new BuildException("sourceFile tag is required",getLocation());
    try {
      L10nSourceCompiler vCompiler = new L10nSourceCompiler();
      // Ajoute les fichiers sources dans le compilateur
      for (Iterator itPaths = fSourceFiles.iterator() ; itPaths.hasNext() ;) {
        // Path.list() expands the nested path element into the names of the files it includes, so
        // a fileset in the build file yields one entry per matched file.
        Path path = (Path)itPaths.next();
        String[] includedFiles = path.list();
        for (int i=0; i<includedFiles.length; i++) {
          // Backslashes become forward slashes, so "C:\src\a.txt" is added as "C:/src/a.txt";
          // java.io.File accepts either separator on Windows.
          String filename = includedFiles[i].replace('\\','/');
          vCompiler.addSourceFiles(new File(filename));
        }
      }
      // The single sourceFile attribute is added after all nested paths, and it is added in
      // addition to them, not instead.
      if (fSourceFile!=null) vCompiler.addSourceFiles(fSourceFile);
      
      if (fDestFile!=null) vCompiler.setDestFile(fDestFile);
      
      // The export file and its two options go to the compiler as a group, and only when an export
      // file is given.
      if (fXliffExportFile!=null) {
        vCompiler.setXliffExportFile(fXliffExportFile);
        vCompiler.setXliffExportUseUriParam(fXliffExportUseUriParam);
        vCompiler.setXliffExportExcludeUriRegexp(fXliffExportExcludeUriRegexp);
      }
      vCompiler.setCopyAllFiles(fCopyAllFiles);
      vCompiler.setLocalizePropertiesFormat(fLocalizePropertiesFormat);
      vCompiler.setLocalizePropertiesUtf8Format(fLocalizePropertiesUtf8Format);
      vCompiler.setLocalizeDtdEntitiesFormat(fLocalizeDtdEntitiesFormat);
      vCompiler.setOpenAndLocalizeJars(fOpenAndLocalizeJars);
      vCompiler.setPublishTextForCommandInError(fPublishTextForCommandInError);
      // With logErrorForMissingEntryInDic true, the mask is ALLSTAGES, 0x3FF or 1023, covering all
      // ten stages. With it false, the mask is 1023 & ~64 = 959, which drops only the
      // dictionaryNoEntry bit, so missing dictionary entries are not logged as errors.
      vCompiler.setLogErrorsStageFilter(fLogErrorForMissingEntryInDic ? ILocalizer.ALLSTAGES : ILocalizer.ALL_EXCEPT_DIC_NOENTRY_STAGES);
      if (fPrefixForUriSource!=null) vCompiler.setPrefixForUriSource(fPrefixForUriSource);
      if (fUriResolverRegexp!=null) vCompiler.setUriResolverRegexp(fUriResolverRegexp);
      if (fUriResolverReplacement!=null) vCompiler.setUriResolverReplacement(fUriResolverReplacement);
      vCompiler.setXliffExportAddNoteForDuplicates(fXliffExportAddNoteForDuplicates);
      vCompiler.setExcludeRootFolderAsPrefix(fExcludeRootFolderAsPrefix);
      vCompiler.setStep(fStep);
      // Ajoute les fichiers xliff dans le compilateur
      for (Iterator itPaths = fXliffImportFiles.iterator() ; itPaths.hasNext() ;) {
        // XLIFF imports are added after all options are set and just before the compiler runs,
        // using the same path expansion as the source files.
        Path path = (Path)itPaths.next();
        String[] includedFiles = path.list();
        for (int i=0; i<includedFiles.length; i++) {
          String filename = includedFiles[i].replace('\\','/');
          vCompiler.addXliffImportFiles(new File(filename));
        }
      }
      // Exécute la compilation.
      vCompiler.execute();
      
    } catch (Exception e) {
      // The catch takes every Exception, including a BuildException thrown inside the try, since
      // that is a RuntimeException. The error is always logged. With failOnError false, the build
      // goes on after the log.
      log("ScL10nTask failed :\n"+e ,Project.MSG_ERR);
      if (fFailOnError) throw new BuildException("ScL10nTask failed :\n"+e, getLocation());
    }
  }
  
  /*******************************************************************************************************
   *   ASSESSOR DE TASK                                                                                  *
   *******************************************************************************************************/
  public void addSourceFiles(Path path) {
    // Ant maps this add method to a nested path element; each occurrence appends one more Path, so
    // repeated elements accumulate.
    fSourceFiles.add(path); 
  }
  
  /**
   * Defaults to true. Setting it to false makes execute log failures without stopping the build.
   */
  public void setFailOnError(boolean failOnError) {
    fFailOnError = failOnError;
  }
  
  public boolean getFailOnError() {
    return fFailOnError;
  }
  
  /**
   * Ant maps this add method to a nested path element for XLIFF imports; repeated elements
   * accumulate like the source paths.
   */
  public void addXliff(Path path) {
    fXliffImportFiles.add(path); 
  }
  
  /*******************************************************************************************************
   *   ASSESSOR DE COMPILER                                                                              *
   *******************************************************************************************************/
  public File getSourceFile() {
    return fSourceFile;
  }
  /**
   * Ant maps this setter to an attribute. The file is added to the compiler alongside any nested
   * source paths.
   */
  public void setSourceFile(File pSourceFile) {
    fSourceFile = pSourceFile;
  }
  public File getDestFile() {
    return fDestFile;
  }
  public void setDestFile(File pDestFile) {
    // Forwarded to the compiler only when non-null.
    fDestFile = pDestFile;
  }
  public File getXliffExportFile() {
    return fXliffExportFile;
  }
  public void setXliffExportFile(File pXliffExportFile) {
    fXliffExportFile = pXliffExportFile;
  }
  public String getXliffExportExcludeUriRegexp() {
    return fXliffExportExcludeUriRegexp;
  }
  public void setXliffExportExcludeUriRegexp(String pXliffExportExcludeUriRegexp) {
    fXliffExportExcludeUriRegexp = pXliffExportExcludeUriRegexp;
  }
  public boolean isXliffExportUseUriParam() {
    return fXliffExportUseUriParam;
  }
  public void setXliffExportUseUriParam(boolean pXliffExportUseUriParam) {
    fXliffExportUseUriParam = pXliffExportUseUriParam;
  }
  public boolean getLocalizePropertiesFormat() {
    return fLocalizePropertiesFormat;
  }
  public void setLocalizePropertiesFormat(boolean pLocalizePropertiesFormat) {
    fLocalizePropertiesFormat = pLocalizePropertiesFormat;
  }
  public boolean isLocalizePropertiesUtf8Format() {
    return fLocalizePropertiesUtf8Format;
  }
  public void setLocalizePropertiesUtf8Format(boolean pLocalizePropertiesUtf8Format) {
    fLocalizePropertiesUtf8Format = pLocalizePropertiesUtf8Format;
  }
  public boolean getXliffExportAddNoteForDuplicates() {
    return fXliffExportAddNoteForDuplicates;
  }
  public void setXliffExportAddNoteForDuplicates(boolean pXliffExportAddNoteForDuplicates) {
    fXliffExportAddNoteForDuplicates = pXliffExportAddNoteForDuplicates;
  }
  public boolean getCopyAllFiles() {
    return fCopyAllFiles;
  }
  public void setCopyAllFiles(boolean pCopyAllFiles) {
    fCopyAllFiles = pCopyAllFiles;
  }
  public boolean getExcludeRootFolderAsPrefix() {
    return fExcludeRootFolderAsPrefix;
  }
  public void setExcludeRootFolderAsPrefix(boolean pExcludeRootFolderAsPrefix) {
    fExcludeRootFolderAsPrefix = pExcludeRootFolderAsPrefix;
  }
  public boolean getLocalizeDtdEntitiesFormat() {
    return fLocalizeDtdEntitiesFormat;
  }
  public void setLocalizeDtdEntitiesFormat(boolean pLocalizeDtdEntitiesFormat) {
    fLocalizeDtdEntitiesFormat = pLocalizeDtdEntitiesFormat;
  }
  public String getPrefixForUriSource() {
    return fPrefixForUriSource;
  }
  public void setOpenAndLocalizeJars(boolean pOpenAndLocalizeJars) {
    this.fOpenAndLocalizeJars = pOpenAndLocalizeJars;
  }
  public boolean getOpenAndLocalizeJars() {
    return fOpenAndLocalizeJars;
  }
  public void setPrefixForUriSource(String pPrefixForUriSource) {
    fPrefixForUriSource = pPrefixForUriSource;
  }
  public boolean getPublishTextForCommandInError() {
    return fPublishTextForCommandInError;
  }
  public void setPublishTextForCommandInError(boolean pPublishTextForCommandInError) {
    fPublishTextForCommandInError = pPublishTextForCommandInError;
  }
  public String getUriResolverRegexp() {
    return fUriResolverRegexp;
  }
  public void setUriResolverRegexp(String pUriResolverRegexp) {
    // The regexp and its replacement are forwarded separately, each only when non-null.
    fUriResolverRegexp = pUriResolverRegexp;
  }
  public String getUriResolverReplacement() {
    return fUriResolverReplacement;
  }
  public void setUriResolverReplacement(String pUriResolverReplacement) {
    fUriResolverReplacement = pUriResolverReplacement;
  }
  public String getStep() {
    return fStep;
  }
  public void setStep(String pStep) {
    fStep = pStep;
  }
  public boolean isLogErrorForMissingEntryInDic() {
    return fLogErrorForMissingEntryInDic;
  }
  public void setLogErrorForMissingEntryInDic(boolean pLogErrorForMissingEntryInDic) {
    // Read only in execute, where it chooses between the two stage masks.
    fLogErrorForMissingEntryInDic = pLogErrorForMissingEntryInDic;
  }
 

}
