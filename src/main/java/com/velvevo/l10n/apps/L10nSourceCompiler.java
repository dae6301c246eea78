/*
 * Localizes a set of source files or directories and writes the results into a destination tree
 * that mirrors them. Jar or zip archives can be rewritten too, including archives nested inside
 * other archives. Callers configure the instance through setters, then call execute(). execute()
 * builds a dictionary from the XLIFF or .scdic imports, then an optional XLIFF export handler,
 * then one Localizer whose handler chain wraps the export and logging handlers, and finally walks
 * every source. Each file whose URI maps to a format goes through that localizer. The others are
 * copied byte for byte, using the shared fBuf buffer and the fLocalizer field that every
 * initSource call replaces.
 */
package com.velvevo.l10n.apps;

import com.velvevo.l10n.IL10nDictionary;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.core.L10nUtils;
import com.velvevo.l10n.core.Localizer;
import com.velvevo.l10n.dictionaries.AgregatedDictionary;
import com.velvevo.l10n.dictionaries.ScDicBuilder;
import com.velvevo.l10n.handlers.LogHandler;
import com.velvevo.l10n.handlers.PublishTextOnErrorHandler;
import com.velvevo.l10n.helpers.DefaultFormatProvider;
import com.velvevo.l10n.helpers.FormatProvider;
import com.velvevo.l10n.xliff.Xliff2MultiUriSourceDicBuilder;
import com.velvevo.l10n.xliff.XliffCreatorLocHandler;
import com.velvevo.l10n.xliff.XliffExportBase;
import com.velvevo.l10n.xliff.XliffExportLocHandler;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Configured only through its setters before execute(). The list fields stay null until the first
 * add or list call.
 */
public class L10nSourceCompiler {

  /**
   * Motif des fichiers à ouvrir et localiser comme des jars, si l'option est activée.
   */
  static public Pattern sJarToExpandPattern = Pattern.compile("^.*\\.jar$", Pattern.CASE_INSENSITIVE);

  /**
   * Fichiers ou répertoires sources à localiser
   */
  protected List<File> fSourceFiles = null;

  /**
   * Répertoire où seront extraites les sources vers localiser
   */
  protected File fDestFile = null;

  /**
   * Dictionnaires Xliff dans lesquel puiser les données à substituer
   */
  protected List<File> fXliffImportFiles = null;

  /**
   * Un fichier Xliff recueillant les substitutions des ou nouvelles des données
   * internes. Peut être à null.
   */
  protected File fXliffExportFile = null;
  /**
   * When true, the export handler is an XliffCreatorLocHandler built with
   * fXliffExportExcludeUriRegexp. Otherwise it is an XliffExportLocHandler, and the exclude regexp
   * is not used.
   */
  protected boolean fXliffExportUseUriParam = false;
  /**
   * Handed to the export handler through setAddNoteForDuplicates when xCreateXliffExportHandler
   * builds it.
   */
  protected boolean fXliffExportAddNoteForDuplicates = true;

  /**
   * Par defaut, tout est copié vers la destination si aucune extraction / client
   * injection n'est à faire.
   */
  protected boolean fCopyAllFiles = true;

  /**
   * Le step éventuel à positionner comme propriété du localiseur.
   */
  protected String fStep = null;

  /**
   * Le provider de format. S'il est à null, le provider par défaut est créé.
   */
  protected FormatProvider fFormatProvider = null;
  /**
   * The two properties flags exclude each other through their setters. xCreateLocalizer reads all
   * three flags to register extra formats on the provider.
   */
  protected boolean fLocalizePropertiesFormat = false;
  protected boolean fLocalizePropertiesUtf8Format = false;
  protected boolean fLocalizeDtdEntitiesFormat = false;

  /**
   * Désignation de l'objet qui traite les donneés à substituer et sérialise les
   * données du flux principal.
   */
  protected ILocalizer.ILocalizerHandler fLocalizerHandler = null;
  /**
   * Caller's error handler. xCreateLocalizer may wrap it in PublishTextOnErrorHandler and then
   * LogHandler before giving it to the localizer.
   */
  protected ILocalizer.ICommandErrorHandler fCommandErrorHandler = null;

  /**
   * Expansion des jars ?
   * Si !=null contient un pattern qui indique si les fichiers à cet uri sont ouverts comme
   * des jars
   */
  protected Pattern fJarToExpandPattern = null;

  /**
   * If either logging flag is true, a LogHandler becomes the outermost localizer and error
   * handler.
   */
  protected boolean fLogCommands = false;
  protected boolean fLogErrors = true;
  /**
   * Passed unchanged to LogHandler.setFilterOnErrorStage.
   */
  protected int fLogErrorsStageFilter = 1023;

  /**
   * Si true, les commandes provoquant un erreur au localize seront remplacées par leur porteuse de texte.
   * Sinon elles sont laissées en place et une erreur est remontée.
   */
  protected boolean fPublishTextForCommandInError = true;

  /**
   * S'il faut exclure le nom du repertoire de départ pour constituer l'uri de source
   */
  protected boolean fExcludeRootFolderAsPrefix = true;

  /**
   * &eacute;ventuel prefixe à ajouter aux uri des sources.
   * Par defaut c'est /
   */
  protected String fPrefixForUriSource = "/";

  /**
   * Applied by xResolveUriSource with replaceAll just before a URI reaches initSource. The format
   * lookup still uses the unresolved URI.
   */
  protected Pattern fUriResolverRegexp = null;
  protected String fUriResolverReplacement = null;

  /**
   * Only read when fXliffExportUseUriParam selects XliffCreatorLocHandler.
   */
  protected Pattern fXliffExportExcludeUriRegexp = null;

  /**
   * Si besoin, un dictionnaire servant à initier les données du dicMain du Localiseur et contenant le contenu de la
   * source xliff si elle est specifiée.
   */
  protected IL10nDictionary fDictionary = null;
  /**
   * Created only when fXliffExportFile is set. execute() closes it in a finally block, so the
   * export is closed even when a source fails.
   */
  protected XliffExportBase fXliffExportHandler = null;

  /**
   * One 4096-byte buffer shared by the plain copy loops of both xTreatSource and xTreatZipSource.
   */
  protected byte[] fBuf = new byte[4096];

  /**
   * Replaced by the value returned from each initSource call, so every source continues on the
   * object returned for the one before.
   */
  protected ILocalizer fLocalizer = null;

  /**
   * Runs one fixed example configuration with logging enabled and prints the stack trace of any
   * failure.
   */
  static public void main(String[] args) {
    try {
      L10nSourceCompiler vCompiler = new L10nSourceCompiler();
      vCompiler.addSourceFiles(new File("D:\\scenari_dev4\\sources\\XulB_Nx"));
      vCompiler.setDestFile(new File("C:\\Users\\jdoe\\Desktop\\TEST"));
      vCompiler.addXliffImportFiles(new File("D:\\scenari_dev4\\sources\\Bui_Core\\tmp\\bd.main\\var.scdic"));
      vCompiler.setLogCommands(true);
      vCompiler.setLogErrors(true);
      vCompiler.execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public File getDestFile() {
    return fDestFile;
  }

  public void setDestFile(File pDestFile) {
    this.fDestFile = pDestFile;
  }

  /**
   * Returns the live list, created on first call, so entries the caller adds to it are seen by
   * execute().
   */
  public List<File> listXliffImportFiles() {
    if (fXliffImportFiles == null) {
      fXliffImportFiles = new ArrayList<>();
    }
    return fXliffImportFiles;
  }

  /**
   * Files are parsed in the order added. Each file becomes one dictionary, and several are merged
   * into an AgregatedDictionary.
   */
  public void addXliffImportFiles(File pDictionaryFile) {
    if (fXliffImportFiles == null) {
      fXliffImportFiles = new ArrayList<>();
    }
    fXliffImportFiles.add(pDictionaryFile);
  }

  public List<File> listSourceFiles() {
    if (fSourceFiles == null) {
      fSourceFiles = new ArrayList<>();
    }
    return fSourceFiles;
  }

  public void addSourceFiles(File pSourceFiles) {
    if (fSourceFiles == null) {
      fSourceFiles = new ArrayList<>();
    }
    this.fSourceFiles.add(pSourceFiles);
  }

  /**
   * @return the format provider
   */
  public FormatProvider getFormatProvider() {
    return fFormatProvider;
  }

  /**
   * @param pStartMethodProvider the format provider to set
   */
  public void setFormatProvider(FormatProvider pStartMethodProvider) {
    this.fFormatProvider = pStartMethodProvider;
  }

  public boolean isLocalizePropertiesFormat() {
    return fLocalizePropertiesFormat;
  }

  public boolean isLocalizePropertiesUtf8Format() {
    return fLocalizePropertiesUtf8Format;
  }

  /**
   * Setting true clears the UTF-8 variant, so at most one properties format is active. Setting
   * false leaves the other flag as it is: for example, (false, true) followed by
   * setLocalizePropertiesFormat(false) stays (false, true).
   */
  public void setLocalizePropertiesFormat(boolean pUsePropertiesFormat) {
    fLocalizePropertiesFormat = pUsePropertiesFormat;
    if (pUsePropertiesFormat) fLocalizePropertiesUtf8Format = false;
  }

  public void setLocalizePropertiesUtf8Format(boolean pUsePropertiesFormat) {
    fLocalizePropertiesUtf8Format = pUsePropertiesFormat;
    if (pUsePropertiesFormat) fLocalizePropertiesFormat = false;
  }

  public boolean isLocalizeDtdEntitiesFormat() {
    return fLocalizeDtdEntitiesFormat;
  }

  public void setLocalizeDtdEntitiesFormat(boolean pLocalizeDtdEntitiesFormat) {
    fLocalizeDtdEntitiesFormat = pLocalizeDtdEntitiesFormat;
  }

  public boolean isCopyAllFiles() {
    return fCopyAllFiles;
  }

  public void setCopyAllFiles(boolean pCopyAllFiles) {
    this.fCopyAllFiles = pCopyAllFiles;
  }

  public ILocalizer.ICommandErrorHandler getCommandErrorHandler() {
    return fCommandErrorHandler;
  }

  public void setCommandErrorHandler(ILocalizer.ICommandErrorHandler pCommandErrorHandler) {
    this.fCommandErrorHandler = pCommandErrorHandler;
  }

  public ILocalizer.ILocalizerHandler getLocalizerHandler() {
    return fLocalizerHandler;
  }

  public void setLocalizerHandler(ILocalizer.ILocalizerHandler pLocalizerHandler) {
    this.fLocalizerHandler = pLocalizerHandler;
  }

  /**
   * Jar expansion counts as enabled whenever a pattern is present, whichever setter installed it.
   */
  public boolean isOpenAndLocalizeJars() {
    return fJarToExpandPattern != null;
  }

  /**
   * true installs the shared static pattern, which matches any path ending in .jar in any case,
   * and false removes it.
   */
  public void setOpenAndLocalizeJars(boolean pOpenAndLocalizeJars) {
    if (pOpenAndLocalizeJars) {
      fJarToExpandPattern = sJarToExpandPattern;
    } else {
      fJarToExpandPattern = null;
    }
  }

  public boolean isLogCommands() {
    return fLogCommands;
  }

  public void setLogCommands(boolean pLogCommands) {
    this.fLogCommands = pLogCommands;
  }

  public boolean isLogErrors() {
    return fLogErrors;
  }

  public void setLogErrors(boolean pLogErrors) {
    this.fLogErrors = pLogErrors;
  }

  public boolean isPublishTextForCommandInError() {
    return fPublishTextForCommandInError;
  }

  public void setPublishTextForCommandInError(boolean pPublishTextForCommandInError) {
    this.fPublishTextForCommandInError = pPublishTextForCommandInError;
  }

  public File getXliffExportFile() {
    return fXliffExportFile;
  }

  public void setXliffExportFile(File pXliffExportFile) {
    this.fXliffExportFile = pXliffExportFile;
  }

  public boolean isExcludeRootFolderAsPrefix() {
    return fExcludeRootFolderAsPrefix;
  }

  public void setExcludeRootFolderAsPrefix(boolean pExcludeRootFolderAsPrefix) {
    this.fExcludeRootFolderAsPrefix = pExcludeRootFolderAsPrefix;
  }

  public boolean isXliffExportUseUriParam() {
    return fXliffExportUseUriParam;
  }

  public void setXliffExportUseUriParam(boolean pUseUriParamForXliffExport) {
    this.fXliffExportUseUriParam = pUseUriParamForXliffExport;
  }

  public boolean isXliffExportAddNoteForDuplicates() {
    return fXliffExportAddNoteForDuplicates;
  }

  public void setXliffExportAddNoteForDuplicates(boolean pXliffExportAddNoteForDuplicates) {
    this.fXliffExportAddNoteForDuplicates = pXliffExportAddNoteForDuplicates;
  }

  public String getXliffExportExcludeUriRegexp() {
    return fXliffExportExcludeUriRegexp.pattern();
  }

  /**
   * A null argument keeps the pattern already set. It does not clear it.
   */
  public void setXliffExportExcludeUriRegexp(String pXliffExportExcludeUriRegexp) {
    if (pXliffExportExcludeUriRegexp != null) {
      this.fXliffExportExcludeUriRegexp = Pattern.compile(pXliffExportExcludeUriRegexp);
    }
  }

  public String getPrefixForUriSource() {
    return fPrefixForUriSource;
  }

  public void setPrefixForUriSource(String pPrefixForUriSource) {
    this.fPrefixForUriSource = pPrefixForUriSource;
  }

  public String getUriResolverRegexp() {
    return fUriResolverRegexp.pattern();
  }

  /**
   * Compiled at once, so an invalid expression throws a PatternSyntaxException here rather than
   * during execute().
   */
  public void setUriResolverRegexp(String pUriResolverRegexp) {
    this.fUriResolverRegexp = Pattern.compile(pUriResolverRegexp);
  }

  public String getUriResolverReplacement() {
    return fUriResolverReplacement;
  }

  public void setUriResolverReplacement(String pUriResolverReplacement) {
    this.fUriResolverReplacement = pUriResolverReplacement;
  }

  public int getLogErrorsStageFilter() {
    return fLogErrorsStageFilter;
  }

  public void setLogErrorsStageFilter(int pLogErrorsStageFilter) {
    this.fLogErrorsStageFilter = pLogErrorsStageFilter;
  }

  public String getStep() {
    return fStep;
  }

  public void setStep(String pStep) {
    this.fStep = pStep;
  }

  /**
   * Needs at least one source file. The order of the steps matters: the export handler takes the
   * dictionary as its target, and the localizer wraps the export handler, so each must exist
   * before the next is built.
   */
  public void execute() throws Exception {
    if (fSourceFiles == null || fSourceFiles.size() == 0) throw new Exception("No source file found!");

    if (fDestFile != null) {
      // Only the parent is created here. xTreatSource later creates the destination itself, as a
      // directory or as a file, depending on what the source is.
      fDestFile = fDestFile.getCanonicalFile();
      fDestFile.getParentFile().mkdirs();
    }
    xCreateDictionary();
    xCreateXliffExportHandler();
    xCreateLocalizer();

    try {
      for(int i = 0; i < fSourceFiles.size(); i++) {
        File vSourceFile = fSourceFiles.get(i);
        // A source that does not exist is skipped silently. Every source is given the same
        // destination, so several directory sources merge their contents into it.
        if (vSourceFile.exists()) xTreatSource(vSourceFile, fDestFile, fPrefixForUriSource, fExcludeRootFolderAsPrefix);
      }
    } finally {
      if (fXliffExportHandler != null) {
        fXliffExportHandler.close();
      }
    }
  }

  /**
   * Deletes children depth first, because File.delete fails on a directory that is not empty. A
   * null listFiles result, as on an I/O error, skips straight to deleting pDest.
   */
  protected void xDelete(File pDest) {
    if (pDest.isDirectory()) {
      File[] vFiles = pDest.listFiles();
      if (vFiles != null) {
        for(int i = 0; i < vFiles.length; i++)
          xDelete(vFiles[i]);
      }
    }
    pDest.delete();
  }

  /**
   * With one import file, fDictionary is that file's dictionary. With two or more, fDictionary is
   * an AgregatedDictionary built up front, and each non-null parsed dictionary is added to it.
   * With three files, for instance, the aggregate holds up to three.
   */
  protected void xCreateDictionary() throws SAXException, ParserConfigurationException, FileNotFoundException, IOException {
    if (fXliffImportFiles != null) {
      AgregatedDictionary vAgregDic = (fXliffImportFiles.size() > 1) ? (new AgregatedDictionary()) : null;
      fDictionary = vAgregDic;
      for(int i = 0; i < fXliffImportFiles.size(); i++) {
        File vDicFile = fXliffImportFiles.get(i);
        // A fresh factory per file, with external general and parameter entities switched off, so
        // that parsing never fetches outside content.
        SAXParserFactory vFact = SAXParserFactory.newInstance();
        vFact.setNamespaceAware(true);
        vFact.setValidating(false);
        vFact.setXIncludeAware(false);
        // Pas de résolution des entités externes
        vFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
        vFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        XMLReader vReader = vFact.newSAXParser().getXMLReader();
        IL10nDictionary vNewDic = null;
        // The file's extension alone chooses the builder: .scdic files use ScDicBuilder, and any
        // other name is read as XLIFF.
        if (vDicFile.getName().endsWith(".scdic")) {
          ScDicBuilder vDicBuilder = new ScDicBuilder();
          vReader.setContentHandler(vDicBuilder);
          InputStream vXliffStream = new FileInputStream(vDicFile);
          try {
            InputSource vInput = new InputSource(vXliffStream);
            // Setting the system id gives relative references and parser messages the file's
            // absolute path.
            vInput.setSystemId(vDicFile.getAbsolutePath());
            vReader.parse(vInput);
            vNewDic= vDicBuilder.getDictionary();
          } catch (Exception e) {
            // Any parse failure is rethrown as a SAXException that names the failing file. The
            // finally block still closes the stream.
            throw new SAXException("Parsing " + vDicFile + " failed : " + e.getMessage(), e);
          } finally {
            vXliffStream.close();
          }
        } else {
          Xliff2MultiUriSourceDicBuilder vDicBuilder = new Xliff2MultiUriSourceDicBuilder();
          vReader.setContentHandler(vDicBuilder);
          InputStream vXliffStream = new FileInputStream(vDicFile);
          try {
            InputSource vInput = new InputSource(vXliffStream);
            vInput.setSystemId(vDicFile.getAbsolutePath());
            vReader.parse(vInput);
            vNewDic= vDicBuilder.getDictionary();
          } catch (Exception e) {
            throw new SAXException("Parsing " + vDicFile + " failed : " + e.getMessage(), e);
          } finally {
            vXliffStream.close();
          }
        }
        // A builder that returns null adds nothing. With a single file, fDictionary then stays
        // null.
        if (vNewDic != null) {
          if (vAgregDic != null) vAgregDic.add(vNewDic);
          else fDictionary = vNewDic;
        }
      }
    }
  }

  protected void xCreateXliffExportHandler() throws IOException, TransformerConfigurationException, TransformerFactoryConfigurationError {
    if (fXliffExportFile != null) {
	    //va créer le fichier et le vider
	    fXliffExportFile.getAbsoluteFile().getParentFile().mkdirs();
	    // The parent directories are created first, so creating the file and the later
	    // StreamResult write cannot fail on a missing folder.
	    fXliffExportFile.createNewFile();

      // An identity TransformerHandler serializes the SAX events from the export handler as
      // indented XML into the export file.
      TransformerHandler vSerialiser = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
      Properties vProps = new Properties();
      vProps.put(OutputKeys.METHOD, "xml");
      vProps.put(OutputKeys.INDENT, "yes");
      vSerialiser.getTransformer().setOutputProperties(vProps);
      vSerialiser.setResult(new StreamResult(fXliffExportFile));

      if (fXliffExportUseUriParam) fXliffExportHandler = new XliffCreatorLocHandler(fXliffExportExcludeUriRegexp);
      else fXliffExportHandler = new XliffExportLocHandler();
      fXliffExportHandler.setAddNoteForDuplicates(fXliffExportAddNoteForDuplicates);
      fXliffExportHandler.setXliffOutput(vSerialiser);
	    // Only set when imports produced a dictionary, which is why xCreateDictionary must run
	    // first.
	    if (fDictionary != null) fXliffExportHandler.setDictionaryForTarget(fDictionary);
    }
  }

  /**
   * Builds the handler chain from the inside out. The caller's handler becomes the export
   * handler's sub-handler, and LogHandler wraps the result. Example with export, publish-on-error
   * and logging all enabled: localizer calls LogHandler, which calls the export handler, which
   * calls the caller's handler. On the error side, LogHandler calls PublishTextOnErrorHandler,
   * which calls the caller's error handler.
   */
  protected void xCreateLocalizer() {
    fLocalizer = new Localizer();
    // The default inline provider is created only when none was set. The extra formats are then
    // registered on whichever provider is in use, a caller-supplied one included.
    if (fFormatProvider == null) fFormatProvider = DefaultFormatProvider.initDefaultInlineFormatsProvider(null);
    if (fLocalizePropertiesFormat) DefaultFormatProvider.initDefaultPropertiesFormatProvider(fFormatProvider);
    else if (fLocalizePropertiesUtf8Format) DefaultFormatProvider.initDefaultPropertiesUtf8FormatProvider(fFormatProvider);
    if (fLocalizeDtdEntitiesFormat) DefaultFormatProvider.initDefaultDtdEntitiesFormatProvider(fFormatProvider);
    fLocalizer.setDictionary(fDictionary);
    ILocalizer.ILocalizerHandler vLocHandler = fLocalizerHandler;
    ILocalizer.ICommandErrorHandler vErrorHandler = fCommandErrorHandler;
    if (fXliffExportHandler != null) {
      fXliffExportHandler.setSubLocalizerHandler(vLocHandler);
      vLocHandler = fXliffExportHandler;
    }
    if (fPublishTextForCommandInError) {
      vErrorHandler = new PublishTextOnErrorHandler(vErrorHandler);
    }
    if (fLogCommands || fLogErrors) {
      LogHandler vDebugHandler = new LogHandler(vLocHandler, vErrorHandler);
      vDebugHandler.setLogCommands(fLogCommands);
      vDebugHandler.setLogErrors(fLogErrors);
      vDebugHandler.setFilterOnErrorStage(fLogErrorsStageFilter);
      vLocHandler = vDebugHandler;
      vErrorHandler = vDebugHandler;
    }
    fLocalizer.setLocalizerHandler(vLocHandler);
    fLocalizer.setCommandErrorHandler(vErrorHandler);
    // Sans publication du texte, une commande en erreur fait échouer la compilation.
    fLocalizer.setThrowExceptionOnError(fPublishTextForCommandInError ? ILocalizer.NOSTAGES : ILocalizer.ALLSTAGES);
    // The step is exposed to the localizer as the "step" property only when one was set.
    if (fStep != null) fLocalizer.setProperty("step", fStep);
  }

  /**
   * Handles three cases: a directory is recursed into, a file matching the jar pattern is
   * rewritten entry by entry, and any other file is localized or copied. The URI prefix grows by
   * one folder per level. For a root "src" holding "a/b.xml" with prefix "/", excluding the root
   * gives "/a/b.xml", and including it gives "/src/a/b.xml".
   */
  @SuppressWarnings("resource")
  protected void xTreatSource(File pSource, File pDest, String pPrefixForUriSource, boolean pRootFolder) throws Exception {
    if (pSource.isDirectory()) {
      if (pDest != null) pDest.mkdir();
      File[] vFiles = pSource.listFiles();
      // Only the top-level call passes pRootFolder; every recursive call passes false, so only the
      // starting folder's name can be left out.
      String vNewPrefix = pRootFolder ? pPrefixForUriSource : pPrefixForUriSource + pSource.getName()+"/";
      for(int i = 0; i < vFiles.length; i++) {
        File vCh = vFiles[i];
        String vName = vCh.getName();
        xTreatSource(vCh, (pDest != null) ? new File(pDest, vName) : null, vNewPrefix, false);
      }
    } else if ((fJarToExpandPattern != null) && (fJarToExpandPattern.matcher(pSource.getPath()).matches())) {
      // The whole archive is rewritten. Entries get the URI prefix plus the archive name and a
      // slash, for example "/lib/x.jar/" for x.jar found under "/lib/".
      ZipInputStream vInZip = new ZipInputStream(new FileInputStream(pSource));
      ZipOutputStream vOutZip = null;
      List<Closeable> vStreamsToClose = new ArrayList<>();
      try {
        vOutZip = (pDest != null) ? new ZipOutputStream(new FileOutputStream(pDest)) : null;
        // Nested archive streams cannot be closed inside the recursion without closing their
        // parent. They are collected in vStreamsToClose and closed only after the outer streams.
        xTreatZipSource(vInZip, vOutZip, pPrefixForUriSource + pSource.getName()+"/", vStreamsToClose);
        vInZip.close();
        vInZip = null;
        if (vOutZip != null) {
          vOutZip.close();
          vOutZip = null;
        }
        // Nettoie / ferme les stream restants.
        for(int i = 0; i < vStreamsToClose.size(); i++) {
          vStreamsToClose.get(i).close();
        }
      } catch (Exception e) {
        // On failure every stream is closed quietly, ignoring secondary errors, and the original
        // exception is rethrown.
        if (vInZip != null) try {
          vInZip.close();
        } catch (Exception ee) {}
        if (vOutZip != null) try {
          vOutZip.close();
        } catch (Exception ee) {}
        for(int i = 0; i < vStreamsToClose.size(); i++) {
          try {
            vStreamsToClose.get(i).close();
          } catch (Exception ee) {}
        }
        throw e;
      }
    } else {
      if (pDest != null) pDest.createNewFile();
      OutputStream vOut = null;
      FileInputStream vIn = null;
      try {
        String vUriSource = pPrefixForUriSource.concat(pSource.getName());
        // A null format means the file type is not localized, so the file is copied instead, or
        // skipped when copying is off or there is no destination.
        IL10nFormat vFormatSource = fFormatProvider.getFormatForUriSource(vUriSource);
        if (vFormatSource != null) {
          vIn = new FileInputStream(pSource);
          if (pDest != null) vOut = new BufferedOutputStream(new FileOutputStream(pDest));
          // With no destination, vOut stays null and the localizer runs only for its handlers, for
          // example to feed the XLIFF export. sourceEnded runs even if parsing throws.
          fLocalizer = fLocalizer.initSource(xResolveUriSource(vUriSource), vFormatSource, null, vOut);
          try {
            fLocalizer.parseStream(vIn);
          } finally {
            fLocalizer.sourceEnded();
          }
        } else {
          if ((pDest != null) && fCopyAllFiles) {
            vOut = new BufferedOutputStream(new FileOutputStream(pDest));
            vIn = new FileInputStream(pSource);
            int vOffset = 0;
            // read returns -1 at end of file, which ends the loop. A zero-length read writes
            // nothing and loops again.
            while (vOffset >= 0) {
              vOffset = vIn.read(fBuf);
              if (vOffset > 0) vOut.write(fBuf, 0, vOffset);
            }
            vIn.close();
            vOut.close();
          }
        }
      } catch (Exception e) {
        // Closes whichever streams were opened before rethrowing the failure.
        if (vIn != null) vIn.close();
        if (vOut != null) vOut.close();
        throw e;
      }
    }
  }

  /**
   * Reads entries in order from pSource and writes a matching entry to pDest for each, unless
   * pDest is null. STORED entries need their size and CRC before putNextEntry, so their content is
   * first built in a TmpBuffer. DEFLATED entries are streamed straight into pDest.
   */
  protected void xTreatZipSource(final ZipInputStream pSource, final ZipOutputStream pDest, String pPrefixForUriSource, List<Closeable> pStreamsToClose) throws Exception {
    ZipEntry vZipEntry = pSource.getNextEntry();
    // close() only flushes, so a localizer or nested ZipOutputStream closing its output leaves
    // pDest open. The array writes go straight through instead of using FilterOutputStream's
    // byte-by-byte default.
    OutputStream vDestForLocalizer = (pDest != null) ? new FilterOutputStream(pDest) {
      @Override
      public void write(byte[] pB) throws IOException {
        out.write(pB);
      }

      @Override
      public void write(byte[] pB, int pOff, int pLen) throws IOException {
        out.write(pB, pOff, pLen);
      }

      @Override
      public void close() throws IOException {
        ((ZipOutputStream) out).flush();
      }
    } : null;
    // Created lazily, shared by all entries at this level, and reset after each use. A recursive
    // call gets its own buffer.
    L10nUtils.TmpBuffer vOutTemp = null;
    try {
      for(; vZipEntry != null; vZipEntry = pSource.getNextEntry()) {
        String vUriSource = pPrefixForUriSource.concat(vZipEntry.getName());
        ZipEntry vOutZipEntry = null;
        if (pDest != null) {
          // Name, time, method, extra and comment are carried over from the source entry. Size and
          // CRC are set later, once they are known.
          vOutZipEntry = new ZipEntry(vZipEntry.getName());
          vOutZipEntry.setTime(vZipEntry.getTime());
          vOutZipEntry.setMethod(vZipEntry.getMethod());
          vOutZipEntry.setExtra(vZipEntry.getExtra());
          vOutZipEntry.setComment(vZipEntry.getComment());
          if (vOutZipEntry.getMethod() == ZipOutputStream.STORED) {
            // A priori rien de spécial, pour la version en DEFLATED ?
            vOutZipEntry.setSize(0l);
            vOutZipEntry.setCrc(0l);
          }
        }
        // Entry names ending in "/" are directories. They are written as empty entries.
        if (vUriSource.endsWith("/")) { // Cas directory
        	if (pDest != null) {
        		pDest.putNextEntry(vOutZipEntry);
        		pDest.closeEntry();
        	}
        } else if ((fJarToExpandPattern != null) && (fJarToExpandPattern.matcher(vUriSource).matches())) { // Cas zip
          // Reads the current entry's bytes through the parent stream. This is why it is queued
          // for closing instead of being closed here.
          ZipInputStream vInZip = new ZipInputStream(pSource);
          ZipOutputStream vOutZip = null;

          try {
            if (pDest != null) {
              // A STORED nested archive is built completely in the temporary buffer, so its size
              // and CRC can be set before the entry is opened and the buffer copied out.
              if (vOutZipEntry.getMethod() == ZipOutputStream.STORED) {
                // TODO améliorer le buffer à récupérer
                if (vOutTemp == null) vOutTemp = new L10nUtils.TmpBuffer(16384, true);
                vOutZip = new ZipOutputStream(vOutTemp != null ? vOutTemp : pDest);
                xTreatZipSource(vInZip, vOutZip, vUriSource.concat("/"), pStreamsToClose);
                vOutZip.close();
                vOutZipEntry.setSize(vOutTemp.getSize());
                vOutZipEntry.setCrc(vOutTemp.getCrcValue());
                pDest.putNextEntry(vOutZipEntry);
                vOutTemp.writeIn(pDest);
                vOutTemp.reset();
                vOutZip = null;
              } else {
                pDest.putNextEntry(vOutZipEntry);
                // DEFLATED case: the nested archive streams through the non-closing wrapper.
                // finish() writes its trailer without closing pDest.
                vOutZip = new ZipOutputStream(vDestForLocalizer);
                xTreatZipSource(vInZip, vOutZip, vUriSource.concat("/"), pStreamsToClose);
                vOutZip.finish();
              }
              pDest.closeEntry();
            } else {
              xTreatZipSource(vInZip, null, vUriSource.concat("/"), pStreamsToClose);
            }
          } catch (Exception e) {
            throw e;
          } finally {
            if (vInZip != null) pStreamsToClose.add(vInZip); // On ne ferme pas sinon ça ferme le stream principal
            if (vOutZip != null) pStreamsToClose.add(vOutZip); // On ne ferme pas sinon ça ferme pDest
          }
        } else { // Cas fichier
          IL10nFormat vFormatSource = fFormatProvider.getFormatForUriSource(vUriSource);

          if (vFormatSource != null) {
            // The wrapper's close does nothing, so a localizer that closes its input cannot close
            // the shared archive stream.
            InputStream vSrc = new FilterInputStream(pSource) {
              @Override
              public void close() throws IOException {
                // On ne ferme pas sinon ça ferme le stream principal
              }
            };
            if (pDest != null) {
              // STORED case: the output is localized into the temporary buffer, its size and CRC
              // are recorded on the entry, and only then is the entry opened and the buffer
              // written through the wrapper.
              if (vZipEntry.getMethod() == ZipOutputStream.STORED) {
                // TODO a revoir, on sait pas quelle passe.
                // TODO revoir le nombre de caractères
                if (vOutTemp == null) vOutTemp = new L10nUtils.TmpBuffer(16384, true);
                fLocalizer = fLocalizer.initSource(xResolveUriSource(vUriSource), vFormatSource, null, vOutTemp);
                try {
                  fLocalizer.parseStream(vSrc);
                } finally {
                  fLocalizer.sourceEnded();
                }
                vOutZipEntry.setSize(vOutTemp.getSize());
                vOutZipEntry.setCrc(vOutTemp.getCrcValue());
                pDest.putNextEntry(vOutZipEntry);
                vOutTemp.writeIn(vDestForLocalizer);
                vOutTemp.reset();
              } else {
                // C'est bon pour DEFLATED
                pDest.putNextEntry(vOutZipEntry);
                fLocalizer = fLocalizer.initSource(xResolveUriSource(vUriSource), vFormatSource, null, vDestForLocalizer);
                try {
                  fLocalizer.parseStream(vSrc);
                } finally {
                  fLocalizer.sourceEnded();
                }
              }
              pDest.closeEntry();
            } else {
              // Without a destination, the file is still parsed so that handlers such as the
              // export see its content.
              fLocalizer = fLocalizer.initSource(xResolveUriSource(vUriSource), vFormatSource, null);
              try {
                fLocalizer.parseStream(vSrc);
              } finally {
                fLocalizer.sourceEnded();
              }
            }
          } else {
            // Copied entries keep their original data. Size and CRC are carried over only when the
            // source entry declares them.
            if ((pDest != null) && fCopyAllFiles) {
              // TODO est-ce que l'on peut récupérer la taille et le crc à cet endroit si c'est non compressé ?
              // Taille et crc valent -1 pour une entrée écrite avec un descripteur de données.
              if (vZipEntry.getSize() >= 0) {
                vOutZipEntry.setSize(vZipEntry.getSize());
                vOutZipEntry.setCrc(vZipEntry.getCrc());
              }
              pDest.putNextEntry(vOutZipEntry);
              int vOffset = 0;
              // ZipInputStream returns -1 at the end of the current entry, so this loop copies
              // exactly one entry.
              while (vOffset >= 0) {
                vOffset = pSource.read(fBuf);
                if (vOffset > 0) pDest.write(fBuf, 0, vOffset);
              }
              pDest.closeEntry();
            }
          }
        }
        // Skips any unread remainder of the entry, so the next getNextEntry starts at the
        // following entry.
        pSource.closeEntry();
      }
    } finally {
      // The finally block resets the buffer even when an entry fails.
      if (vOutTemp != null) vOutTemp.reset();
    }
  }

  /**
   * Returns the URI unchanged when no regexp is set. Otherwise every match is replaced: regexp
   * "^/app/" with replacement "/" turns "/app/x.xml" into "/x.xml".
   */
  protected String xResolveUriSource(String pUriSrc) {
    if (fUriResolverRegexp != null) {
      return fUriResolverRegexp.matcher(pUriSrc).replaceAll(fUriResolverReplacement);
    }
    return pUriSrc;
  }
}
