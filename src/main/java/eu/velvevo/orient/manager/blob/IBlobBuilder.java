package eu.velvevo.orient.manager.blob;

import java.io.OutputStream;

/**
 * Création d'un blob : son contenu est écrit dans getOutputStream ; une fois le flux fermé, le
 * chemin (celui d'un blob identique déjà stocké le cas échéant) et le digest sont connus.
 */
public interface IBlobBuilder {

  OutputStream getOutputStream();

  /**
   * Throws if it is read before the output stream is closed.
   */
  String getBlobPath();

  byte[] getBlobDigest();

}
