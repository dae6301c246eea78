package com.velvevo.l10n.xliff;

public interface Xliff {

  static final ResNameCoder RESNAME_CODER = new ResNameCoder();

  static final String CDATA = "CDATA";
  static final String EMPTY = "";

  static final String XLIFF_NS = "urn:oasis:names:tc:xliff:document:1.2";
  static final String TAG_XLIFF = "xliff";

  static final String ATT_VERSION = "version";
  static final String XLIFFVERSION12 = "1.2";

  static final String TAG_FILE = "file";
  static final String ATT_ORIGINAL = "original";
  static final String ATT_SOURCELANGUAGE = "source-language";
  static final String ATT_TARGETLANGUAGE = "target-language";
  static final String ATT_DATATYPE = "datatype";

  static final String TAG_HEADER = "header";

  static final String TAG_BODY = "body";
  static final String TAG_TRANSUNIT = "trans-unit";
  static final String ATT_ID = "id";
  static final String ATT_RESNAME = "resname";
  static final String TAG_SOURCE = "source";
  static final String TAG_TARGET = "target";
  static final String TAG_NOTE = "note";
  static final String ATT_FROM = "from";
  static final String TAG_ALTTRANS = "alt-trans";

  static final String TAG_GROUP = "group";

  public static class ResNameCoder {
    public ResNameCoder() {
    }

    public String encode(String pSource) {
      if (pSource == null) return null;
      if (pSource.length() == 0) return Xliff.EMPTY;
      StringBuilder vResult = new StringBuilder(pSource);
      for (int i = 0; i < vResult.length(); ++i) {
        char vC = vResult.charAt(i);
        switch (vC) {
        case '\\':
          vResult.replace(i++, i, "\\\\");
          break;
        case '\b':
          vResult.replace(i++, i, "\\b");
          break;
        case '\t':
          vResult.replace(i++, i, "\\t");
          break;
        case '\n':
          vResult.replace(i++, i, "\\n");
          break;
        case '\f':
          vResult.replace(i++, i, "\\f");
          break;
        case '\r':
          vResult.replace(i++, i, "\\r");
          break;
        case 0xB:
          vResult.replace(i++, i, "\\v");
          break;
        }
      }
      return vResult.toString();
    }

    public String decode(String pSource) {
      if (pSource == null) return null;
      if (pSource.length() == 0) return Xliff.EMPTY;
      int vIdx = pSource.indexOf("\\");
      if (vIdx < 0) return pSource;
      StringBuilder vResult = new StringBuilder(pSource);
      while (vIdx >= 0) {
        ++vIdx;
        if (vIdx == vResult.length()) {
          throw new IndexOutOfBoundsException("JsStr ending by a back-slash not allowed.");
        }
        char vC = vResult.charAt(vIdx);
        switch (vC) {
        case 'b':
          vResult.replace(vIdx - 1, vIdx + 1, "\b");
          break;
        case 't':
          vResult.replace(vIdx - 1, vIdx + 1, "\t");
          break;
        case 'n':
          vResult.replace(vIdx - 1, vIdx + 1, "\n");
          break;
        case 'f':
          vResult.replace(vIdx - 1, vIdx + 1, "\f");
          break;
        case 'r':
          vResult.replace(vIdx - 1, vIdx + 1, "\r");
          break;
        case 'v':
          vResult.replace(vIdx - 1, vIdx + 1, "\u000B");
          break;
        case '\\':
          vResult.replace(vIdx - 1, vIdx + 1, "\\");
          break;
        default:
          vResult.replace(vIdx - 1, vIdx + 1, Character.toString(vC));
          break;
        }
        vIdx = vResult.indexOf("\\", vIdx);
      }
      return vResult.toString();
    }
  }
}
