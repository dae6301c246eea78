/*
 * Produces and checks password digests in two families. Internal digests are stored as a method id
 * byte followed by the raw digest, or as a bare 20-byte SHA-1 digest in the legacy form.
 * LDAP-style digests keep their salt after the digest in the salted variants. An instance holds
 * the salting rules and the default method. digestPassword picks the encoding from the method, and
 * compareDigestPassword reads the method back from the stored bytes through findMethod before
 * recomputing. exportHashPassword and importHashPassword convert between the internal bytes and
 * "{METHOD}base64" text. Each algorithm uses one MessageDigest per thread, reused across calls.
 */
package eu.velvevo.commons.user;

import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.StringTokenizer;

public class PasswordHasher {

  /**
   * Each constant fixes the id byte written at the head of internal digests, the digest length and
   * the per-thread MessageDigest. Ids below 100 are internal methods and 101 and up are LDAP ones.
   * All ids stay under 128, so the id remains a positive byte when findMethod reads it back.
   */
  public enum HashMethod {
    // Scenari methods
    /** Legacy algorithm without version byte prefix. */
    SC_SHA(1, sSHA, 20),
    /** Improved algorithm with a version byte prefix.*/
    SC_SHA256(2, sSHA256, 32),
    /** Improved algorithm with a version byte prefix.*/
    SC_SHA384(3, sSHA384, 48),
    /** Improved algorithm with a version byte prefix.*/
    SC_SHA512(4, sSHA512, 64),
    // LDAP methods
    /** LDAP SHA algorithm without salting */
    SHA(101, sSHA, 20),
    /** LDAP SSHA algorithm with salting : created TimeStamp and custom suffix will be used */
    SSHA(102, sSHA, 20),
    /** LDAP SHA256 algorithm without salting */
    SHA256(103, sSHA256, 32),
    /** LDAP SSHA256 algorithm with SHA256 with salting : created TimeStamp and custom suffix will be used */
    SSHA256(104, sSHA256, 32),
    /** LDAP SHA384 algorithm without salting */
    SHA384(105, sSHA384, 48),
    /** LDAP SSHA384 algorithm with SHA384 with salting : created TimeStamp and custom suffix will be used */
    SSHA384(106, sSHA384, 48),
    /** LDAP SHA512 algorithm without salting */
    SHA512(107, sSHA512, 64),
    /** LDAP SSHA512 algorithm with SHA512 with salting : created TimeStamp and custom suffix will be used */
    SSHA512(108, sSHA512, 64),
    ;
    
    protected final byte fId;
    protected final int fDigestLen;
    protected final ThreadLocal<MessageDigest> fMsgDigest;
    protected final boolean fSc;
    protected final boolean fLdapSalted; 

    /**
     * Derives both flags from the constant itself. fSc comes from the id, so SC_SHA256 with id 2
     * is internal and SHA256 with id 103 is not. fLdapSalted comes from a name beginning with
     * "SS", so renaming a constant changes its salting as well as the text that valueOf accepts.
     */
    HashMethod(int pId, ThreadLocal<MessageDigest> pMsgDigest, int pHashLen) {
      this.fId = (byte)pId;
      this.fMsgDigest = pMsgDigest;
      this.fDigestLen = pHashLen;
      this.fSc = pId < 100;
      this.fLdapSalted = name().startsWith("SS");
    }
    public byte getId() {
      return this.fId;
    }
    public int getDigestLen() {
      return this.fDigestLen;
    }
    /**
     * Returns the calling thread's own instance, so a digest must be finished or reset before the
     * next one on the same thread starts.
     */
    public MessageDigest getMsgDigest() {
      return this.fMsgDigest.get();
    }
    public boolean isScenari() {
      return this.fSc;
    }
    public boolean isLdapSalted() {
      return this.fLdapSalted;
    }
    
    /**
     * Writes "{NAME}" and then the base64 of the stored bytes without the leading id byte. Only a
     * 20-byte SC_SHA digest, which has no id byte, is encoded whole. For SSHA the encoded part is
     * digest then salt, for example 20 digest bytes plus 4 date bytes give 24 bytes of base64
     * input.
     */
    public String export(byte[] pHashedPwd) {
      // The builder comes from a pool and is handed back by getStringAndFreeStringBuilder, so it
      // must not be used after the return line.
      StringBuilder vSb = PoolBuffers.popStringBuilder();
      vSb.append('{').append(name()).append('}');
      int vOff = (this == SC_SHA && pHashedPwd.length == this.fDigestLen) ? 0 : 1;
      Base64.encode(vSb, pHashedPwd, vOff, pHashedPwd.length - vOff, Base64.MAP_RFC1521);
      return PoolBuffers.getStringAndFreeStringBuilder(vSb);
    }
  }
  
  /**
   * One SHA-1 instance per thread, created on the first get, because a MessageDigest keeps running
   * state between update and digest. A missing algorithm is wrapped through LogMgr and thrown from
   * that first get.
   */
  protected static ThreadLocal<MessageDigest> sSHA = new ThreadLocal<MessageDigest>() {
    @Override
    protected MessageDigest initialValue() {
      try { 
        return MessageDigest.getInstance("SHA-1");
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Password digest failed");
      }
    }
  };

  /**
   * Same per-thread pattern for SHA-256, used by the 32-byte methods.
   */
  protected static ThreadLocal<MessageDigest> sSHA256 = new ThreadLocal<MessageDigest>() {
    @Override
    protected MessageDigest initialValue() {
      try { 
        return MessageDigest.getInstance("SHA-256");
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Password digest failed");
      }
    }
  };

  /**
   * Same per-thread pattern for SHA-384, used by the 48-byte methods.
   */
  protected static ThreadLocal<MessageDigest> sSHA384 = new ThreadLocal<MessageDigest>() {
    @Override
    protected MessageDigest initialValue() {
      try { 
        return MessageDigest.getInstance("SHA-384");
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Password digest failed");
      }
    }
  };

  /**
   * Same per-thread pattern for SHA-512, used by the 64-byte methods.
   */
  protected static ThreadLocal<MessageDigest> sSHA512 = new ThreadLocal<MessageDigest>() {
    @Override
    protected MessageDigest initialValue() {
      try { 
        return MessageDigest.getInstance("SHA-512"); 
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Password digest failed");
      }
    }
  };

  /** Digest password with no salt using SHA1 */
  protected static byte[] digestPasswordSc41(String pPassword) {
    MessageDigest vMsgDigest = HashMethod.SC_SHA.getMsgDigest();
    try {
      int vLen = pPassword.length();
      // Feeds two bytes per char, the inverted low byte and then the high byte, so 'A' (0x0041)
      // adds 0xBE then 0x00. The result is the bare 20-byte digest with no id byte, which is how
      // findMethod recognises SC_SHA by its length alone.
      for (int i=0; i<vLen; i++) {
        int vC = pPassword.charAt(i);
        vMsgDigest.update((byte)~vC);
        vMsgDigest.update((byte)(vC >>> 8));
      }
      return vMsgDigest.digest();
    } catch (Throwable e) {
      // digest() resets the instance on success. On failure this reset keeps partial input from
      // leaking into the next hash on this thread.
      vMsgDigest.reset();
      throw LogMgr.wrapMessage(e, "Password digest failed");
    }
  }

  /** Digest password with salt using SHA1 */
  protected static byte[] digestPasswordSc41(String pPassword, String pAccount, long pDate, byte[] pFixedSalt) {
    MessageDigest vMsgDigest = HashMethod.SC_SHA.getMsgDigest();
    try {
      if (pAccount != null) updateDigestSc(pPassword, vMsgDigest);
      // Adds all eight bytes of the date, lowest first, unlike the four-byte form in
      // digestPasswordSc. A date of 0 adds nothing.
      if (pDate != 0) {
        vMsgDigest.update((byte) pDate);
        vMsgDigest.update((byte) (pDate >>> 8));
        vMsgDigest.update((byte) (pDate >>> 16));
        vMsgDigest.update((byte) (pDate >>> 24));
        vMsgDigest.update((byte) (pDate >>> 32));
        vMsgDigest.update((byte) (pDate >>> 40));
        vMsgDigest.update((byte) (pDate >>> 48));
        vMsgDigest.update((byte) (pDate >>> 56));
      }
      // The fixed salt goes in raw, before the password bytes.
      if (pFixedSalt != null) vMsgDigest.update(pFixedSalt);
      if (pPassword != null) updateDigestSc(pPassword, vMsgDigest);
      return vMsgDigest.digest();
    } catch (Throwable e) {
      vMsgDigest.reset();
      throw LogMgr.wrapMessage(e, "Password digest failed");
    }
  }
  /** Digest password with salt using SHA512 or other method */
  protected static byte[] digestPasswordSc(String pPassword, String pAccount, long pDate, byte[] pFixedSalt, HashMethod pMethod) {
    MessageDigest vMsgDigest = pMethod.getMsgDigest();
    try {
      // Input order is password, account, the low four date bytes, then the fixed salt.
      // compareDigestPassword reproduces this order by calling the method again with the
      // instance's flags.
      updateDigestSc(pPassword, vMsgDigest);
      if (pAccount != null) updateDigestSc(pAccount, vMsgDigest);
      if (pDate != 0) {
        // pas 64 bits pour faciliter l'export, et vu qu'on connaît le stockage de la date
        vMsgDigest.update((byte) pDate);
        vMsgDigest.update((byte) (pDate >>> 8));
        vMsgDigest.update((byte) (pDate >>> 16));
        vMsgDigest.update((byte) (pDate >>> 24));
      }
      if (pFixedSalt != null) vMsgDigest.update(pFixedSalt);
      // The result is the id byte plus the digest, for example 33 bytes for SC_SHA256 with 2 in
      // the first byte.
      byte[] vResult = new byte[1 + pMethod.getDigestLen()];
      vResult[0] = pMethod.getId();
      // digest(buf, offset, len) writes straight into the array after the id and resets the
      // instance.
      vMsgDigest.digest(vResult, 1, pMethod.getDigestLen());
      return vResult;
    } catch (Throwable e) {
      vMsgDigest.reset();
      throw LogMgr.wrapMessage(e, "Password digest failed");
    }
  }

  /** Digest password with salt using SHA/SHA256/SHA384/SHA512 */
  protected static byte[] digestPasswordLdap(String pPassword, long pDate, byte[] pFixedSalt, HashMethod pMethod) {
    MessageDigest vMsgDigest = pMethod.getMsgDigest();
    try {
      // Starts from the id byte plus the digest length. Salted methods then grow the array to
      // append the salt in clear after the digest.
      int vLenBytes = 1 + pMethod.getDigestLen();
      // The password is fed as UTF-8, unlike the per-char encoding of the internal methods.
      if (pPassword != null) updateDigestLdap(pPassword, vMsgDigest);
      byte[] vResult;
      if (pMethod.isLdapSalted()) {
        int vOffset = vLenBytes;
        // Example: SSHA256 with a date and a 3-byte fixed salt gives 1 + 32 + 4 + 3 = 40 bytes,
        // laid out as id, digest, date, salt.
        vLenBytes += (pDate != 0 ? 4 : 0) + (pFixedSalt != null ? pFixedSalt.length : 0);
        vResult = new byte[vLenBytes];
        if (pDate != 0) {
          // pas 64 bits pour faciliter l'export, et vu qu'on connaît le stockage de la date
          vMsgDigest.update((byte) pDate);
          vMsgDigest.update((byte) (pDate >>> 8));
          vMsgDigest.update((byte) (pDate >>> 16));
          vMsgDigest.update((byte) (pDate >>> 24));
          // The same four date bytes are copied after the digest, so compareDigestPassword can
          // feed them back without knowing the date.
          vResult[vOffset++] = (byte) pDate;
          vResult[vOffset++] = (byte) (pDate >>> 8);
          vResult[vOffset++] = (byte) (pDate >>> 16);
          vResult[vOffset++] = (byte) (pDate >>> 24);
        }
        if (pFixedSalt != null) {
          vMsgDigest.update(pFixedSalt);
          System.arraycopy(pFixedSalt, 0, vResult, vOffset, pFixedSalt.length);
        }
      } else {
        // Unsalted LDAP methods ignore the date and the fixed salt entirely.
        vResult = new byte[vLenBytes];
      }
      vResult[0] = pMethod.getId();
      // The digest fills bytes 1 to digestLen, between the id and any salt already written.
      vMsgDigest.digest(vResult, 1, pMethod.getDigestLen());
      return vResult;
    } catch (Throwable e) {
      vMsgDigest.reset();
      throw LogMgr.wrapMessage(e, "Password digest failed");
    }
  }

  protected static void updateDigestLdap(String pPassword, MessageDigest pMsgDigest) {
    pMsgDigest.update(pPassword.getBytes(StandardCharsets.UTF_8));
  }

  protected static void updateDigestSc(String pText, MessageDigest pMsgDigest) {
    // Feeds the low byte of each char, and the high byte only when the char is above 127, so ASCII
    // adds one byte per char. For example, 'A' adds 0x41 and 'é' (0x00E9) adds 0xE9 then 0x00.
    // Changing this changes every stored internal digest.
    int vLen = pText.length();
    for (int i=0; i<vLen; i++) {
      int vC = pText.charAt(i);
      pMsgDigest.update((byte)vC);
      if (vC > 127) {
        pMsgDigest.update((byte)(vC >>> 8));
      }
    }
  }

  /**
   * Return the hashing method, or null if unknown
   */
  protected static HashMethod findMethod(byte[] pHashedPwd) {
    if (pHashedPwd == null || pHashedPwd.length == 0) return null;
    // A 20-byte array is taken as legacy SC_SHA before any id byte is read, since that form has no
    // id.
    if (pHashedPwd.length == 20) return HashMethod.SC_SHA;
    byte vId = pHashedPwd[0];
    // Ids below 100 are internal methods and the rest are LDAP methods. An id that matches no
    // constant gives null.
    if (vId < 100) {
      // méthode scenari
      if (vId == HashMethod.SC_SHA256.fId) return HashMethod.SC_SHA256;
      if (vId == HashMethod.SC_SHA384.fId) return HashMethod.SC_SHA384;
      if (vId == HashMethod.SC_SHA512.fId) return HashMethod.SC_SHA512;
      // An id of 1 also maps to SC_SHA, covering a prefixed 21-byte SHA-1 digest such as
      // importHashPassword builds.
      if (vId == HashMethod.SC_SHA.fId) return HashMethod.SC_SHA;
    } else {
      // méthode LDAP
      if (vId == HashMethod.SSHA.fId) return HashMethod.SSHA;
      if (vId == HashMethod.SHA.fId) return HashMethod.SHA;
      if (vId == HashMethod.SSHA256.fId) return HashMethod.SSHA256;
      if (vId == HashMethod.SHA256.fId) return HashMethod.SHA256;
      if (vId == HashMethod.SSHA384.fId) return HashMethod.SSHA384;
      if (vId == HashMethod.SHA384.fId) return HashMethod.SHA384;
      if (vId == HashMethod.SSHA512.fId) return HashMethod.SSHA512;
      if (vId == HashMethod.SHA512.fId) return HashMethod.SHA512;
    }
    return null;
  }
  
  /**
   * Export in LDAP format {method}hash64<br>
   * Return "" if method is unknown
   */
  public static String exportHashPassword(byte[] pInternalHashPwd) {
    if (pInternalHashPwd == null || pInternalHashPwd.length == 0) return "";
    HashMethod vMeth = findMethod(pInternalHashPwd);
    return vMeth != null ? vMeth.export(pInternalHashPwd) : "";
  }

  /**
   * Import a "{method}hash64" (method can be absent)<br>
   * Always return a scenari digested password (internal method).<br>
   * Throws an IllegalArgumentException if the method is unknown
   */
  public static byte[] importHashPassword(String pHashedKey) {
    // Text without a leading brace is taken as base64 of bytes already in internal form. An empty
    // string makes charAt throw.
    if (pHashedKey.charAt(0) != '{') return Base64.decodeToBytes(pHashedKey);
    
    // The search starts at index 2, so the method name has at least one char. Without a closing
    // brace, indexOf gives -1 and substring throws.
    int vEndType = pHashedKey.indexOf('}', 2);
    String vType = pHashedKey.substring(1, vEndType).toUpperCase();
    // Upper-casing lets "{ssha}" match SSHA. valueOf throws IllegalArgumentException for any name
    // outside the enum.
    HashMethod vMethod = HashMethod.valueOf(vType);
    byte[] vEnc = Base64.decodeToBytes(pHashedKey.substring(vEndType+1));
    // A 20-byte SC_SHA value stays bare, matching the legacy layout that findMethod expects.
    // Everything else gets the id byte in front, so {SSHA} over 24 decoded bytes gives 25 bytes
    // starting with 102.
    if (vMethod == HashMethod.SC_SHA && vEnc.length == vMethod.fDigestLen) return vEnc;
    byte[] vResult = new byte[vEnc.length + 1];
    vResult[0] = vMethod.getId();
    System.arraycopy(vEnc, 0, vResult, 1, vEnc.length);
    return vResult;
  }

  /**
   * Import a "{method}hash64" (method can be absent) or a byte array<br>
   * Always return a scenari digested password (internal method)<br> 
   * Throws an IllegalArgumentException if the method is unknown
   */
  public static byte[] importHashPassword(Object pHashedKey) {
    if (pHashedKey == null) return null;
    // A byte array is returned as the same instance, without checking its id byte.
    if (pHashedKey instanceof byte[]) return (byte[])pHashedKey;
    return importHashPassword(pHashedKey.toString());
  }
  
  // defaults
  protected HashMethod fMethodForDigest;
  // salting
  /** scenari pwd digest : add account in the digest, if true */ 
  protected boolean fSaltWithAccount;
  /** add created Dt in the digest, if true */
  protected boolean fSaltWithDt;
  /** fixed value added in the digest */
  protected byte[] fSaltWithFixedDatas;

  /**
   * Defaults to SC_SHA256 with no salting.
   */
  public PasswordHasher() {
    this.setMethodForDigest(HashMethod.SC_SHA256); // défaut
  }
  
  public PasswordHasher(boolean pEncryptAddAccount, boolean pEncryptAddDt, byte[] pEncryptAddSalt) {
    this.setMethodForDigest(HashMethod.SC_SHA256); // défaut
    this.fSaltWithAccount = pEncryptAddAccount;
    this.fSaltWithDt = pEncryptAddDt;
    this.fSaltWithFixedDatas = pEncryptAddSalt;
  }

  /**
   * Sets the method, the date flag and the fixed salt. Account salting keeps its default of false.
   */
  public PasswordHasher(HashMethod pHashMethod, boolean pEncryptAddDt, byte[] pEncryptAddSalt) {
    this.setMethodForDigest(pHashMethod);
    this.fSaltWithDt = pEncryptAddDt;
    this.fSaltWithFixedDatas = pEncryptAddSalt;
  }

  /**
   * Hashes with the instance's default method and salting flags, which the protected overload
   * turns into inputs.
   */
  public byte[] digestPassword(String pPassword, String pAccount, long pDate) {
    return digestPassword(pPassword, pAccount, pDate, fMethodForDigest);
  }

  /**
   * Check if the password is ok
   */
  public boolean compareDigestPassword(String pPassword, String pAccount, long pDate, byte[] pDigest) {
    if (pDigest == null) return false;
    // The method comes from the stored bytes rather than from fMethodForDigest, so digests made
    // under another default still verify.
    HashMethod vMethod = findMethod(pDigest);
    if (vMethod == null) return false;
    // Legacy SHA-1 digests are recomputed with the unsalted or the salted variant, depending on
    // whether this instance has any salting rule.
    if (vMethod == HashMethod.SC_SHA) {
      if (!isSalted()) return Arrays.equals(pDigest, digestPasswordSc41(pPassword));
      else return Arrays.equals(pDigest, digestPasswordSc41(pPassword, fSaltWithAccount ? pAccount : null, fSaltWithDt ? pDate : 0, fSaltWithFixedDatas));
    }
    // Internal digests store no salt, so they are recomputed with this instance's current flags.
    // Those flags must match the ones used when the digest was made.
    if (vMethod.isScenari()) return Arrays.equals(pDigest, digestPasswordSc(pPassword, fSaltWithAccount ? pAccount : null, fSaltWithDt ? pDate : 0, fSaltWithFixedDatas, vMethod));
    if (!vMethod.isLdapSalted()) return Arrays.equals(pDigest, digestPasswordLdap(pPassword, 0, null, vMethod)); 
    
    // SSHA
    MessageDigest vMsgDigest = vMethod.getMsgDigest();
    try {
      updateDigestLdap(pPassword, vMsgDigest);
      int vSaltStart = 1 + vMethod.getDigestLen();
      // ajoute le salt
      vMsgDigest.update(pDigest, vSaltStart, pDigest.length - vSaltStart);
      byte[] vHash = vMsgDigest.digest();
      // Compares the fresh digest with bytes 1 to digestLen of the stored value, skipping the id
      // byte.
      for (int i=0; i<vHash.length; i++) {
        if (vHash[i] != pDigest[i+1]) return false;
      }
      return true;
    } catch (Throwable e) {
      vMsgDigest.reset();
      throw LogMgr.wrapMessage(e, "Password digest failed");
    }
  }

  public void setMethodForDigest(HashMethod pMethodForDigest) {
    // SC_SHA can still be verified but cannot be chosen for new digests. The constructors go
    // through this check too.
    if (pMethodForDigest == HashMethod.SC_SHA) throw new ScException("Method deprecated for new password hashing : " + pMethodForDigest);
    this.fMethodForDigest = pMethodForDigest;
  }

  public void setSaltWithAccount(boolean pEncryptAddAccount) {
    this.fSaltWithAccount = pEncryptAddAccount;
  }

  public void setSaltWithFixedDatas(byte[] pEncryptAddSalt) {
    this.fSaltWithFixedDatas = pEncryptAddSalt;
  }


  public void setSaltWithDt(boolean pEncryptAddDt) {
    this.fSaltWithDt = pEncryptAddDt;
  }



  public void setHashRules(String pHashRules) {
    // Rules are ';'-separated tokens such as "account;creationDate;suffix=abc;method=SSHA256".
    // Each token only switches a setting on or replaces it; nothing is turned off.
    StringTokenizer vSt = new StringTokenizer(pHashRules, ";");
    while (vSt.hasMoreElements()) {
      String vWord  = vSt.nextToken();
      if (vWord.equals("account")) {
        this.fSaltWithAccount = true;
      } else if (vWord.equals("creationDate")) {
        this.fSaltWithDt = true;
      } else if (vWord.startsWith("suffix=")) {
        try {
          // The text after "suffix=" is URI-decoded and stored as UTF-8 bytes. If decoding fails,
          // the error is logged and the previous salt is kept.
          this.fSaltWithFixedDatas = HUrl.decodeURI(vWord, "suffix=".length(), vWord.length(), "UTF-8").getBytes("UTF-8");
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      } else if (vWord.startsWith("method=")) {
        int vStart = "method=".length();
        // The name is case-sensitive here. An unknown name, or SC_SHA, throws out of the loop,
        // leaving earlier tokens applied and later ones unread.
        this.setMethodForDigest(HashMethod.valueOf(vWord.substring(vStart)));
      } else {
        // Unknown tokens are logged and parsing goes on with the next one.
        LogMgr.publishException("Hashing password salt definition unknown : '%s' in '%s'", vWord, pHashRules);
      }
    }
  }
  
  public boolean isSalted() {
    // Read by compareDigestPassword to choose between the unsalted and salted legacy SC_SHA
    // variants.
    return this.fSaltWithAccount || this.fSaltWithDt || this.fSaltWithFixedDatas != null;  
  }

  // base de la méthode
  protected byte[] digestPassword(String pPassword, String pAccount, long pDate, HashMethod pMethod) {
    // The account goes only into internal digests. The date is included only when fSaltWithDt is
    // set, and a date of 0 counts as no date.
    if (pMethod.isScenari()) return digestPasswordSc(pPassword, fSaltWithAccount ? pAccount : null, fSaltWithDt ? pDate : 0, fSaltWithFixedDatas, pMethod);
    return digestPasswordLdap(pPassword, fSaltWithDt ? pDate : 0, fSaltWithFixedDatas, pMethod);
  }
  
  /*
   * TEST 
   */
  public static void main(String[] args) {
    try {
      // Prints the name and digest length for each algorithm. It then imports three LDAP hashes
      // and prints whether each matches "secret" under a default hasher, which exercises the
      // unsalted LDAP branch.
      MessageDigest vSha = MessageDigest.getInstance("SHA");
      System.out.println("SHA::"+vSha.getAlgorithm()+" - "+vSha.getDigestLength());
      MessageDigest vSha1 = MessageDigest.getInstance("SHA-1");
      System.out.println("SHA-1::"+vSha1.getAlgorithm()+" - "+vSha1.getDigestLength());
      MessageDigest vSha256 = MessageDigest.getInstance("SHA-256");
      System.out.println("SHA-256::"+vSha256.getAlgorithm()+" - "+vSha256.getDigestLength());
      MessageDigest vSha384 = MessageDigest.getInstance("SHA-384");
      System.out.println("SHA-384::"+vSha384.getAlgorithm()+" - "+vSha384.getDigestLength());
      MessageDigest vSha512 = MessageDigest.getInstance("SHA-512");
      System.out.println("SHA-512::"+vSha512.getAlgorithm()+" - "+vSha512.getDigestLength());
    } catch (NoSuchAlgorithmException e) {
      throw TunneledException.wrap(e);
    }
    byte[] vHash = importHashPassword("{SHA512}vSsar3708Jvp9Szi2NWZZ02Bqp1qRCFpbcTZPdBhnWgs5WtNZKnvCXdhztmeD2cmW192CF5bDufKRpayrW/isg==");
    System.out.println("compareDigestPassword:::"+new PasswordHasher().compareDigestPassword("secret", null, 0, vHash));
    vHash = importHashPassword("{SHA384}WKd1ukESvjAFrkQHznV9iP2nHUBJe7gCbsrFTU4//HIyzo3jq1rLMK45dg/ufFPt");
    System.out.println("compareDigestPassword:::"+new PasswordHasher().compareDigestPassword("secret", null, 0, vHash));
    vHash = importHashPassword("{SHA256}K7gNU3sdo+OL0wNhqoVWhr3g6s1xYv72ol/pe/Unols=");
    System.out.println("compareDigestPassword:::"+new PasswordHasher().compareDigestPassword("secret", null, 0, vHash));
  }

}
