/*
 * Reads a backup's state back from its JSON text: the constructor parses it once into a map, and
 * each getter converts one key on demand, so a bad value fails only when its getter is called.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.backup.IBackupNode.EBackupStep;

import java.util.Map;

/**
 * Une sauvegarde lue dans son fichier backupInfo.json (écrit par SessionBackup.writeJson).
 */
public class BackupInfoStored implements IBackupInfo {

  protected Map<String, Object> fInfo;

  @SuppressWarnings("unchecked")
  public BackupInfoStored(String pJson) {
    // The cast assumes the top-level JSON value is an object.
    fInfo = (Map<String, Object>) new JsonParser().parseValue(pJson);
  }

  @Override
  public String getBackupId() {
    return (String) fInfo.get("id");
  }

  @Override
  public long getStarted() {
    // Falls back to -1, which getEnded's contract reads as still running.
    return ObjectConverter.getLong(fInfo.get("started"), -1);
  }

  @Override
  public long getEnded() {
    return ObjectConverter.getLong(fInfo.get("ended"), -1);
  }

  @Override
  public EBackupStep getCurrentStep() {
    Object vStep = fInfo.get("step");
    return vStep != null ? EBackupStep.valueOf((String) vStep) : null;
  }

  @Override
  public EBackupStatus getBackupStatus() {
    // Unlike step and error, status must be present: valueOf throws on null and on any name
    // outside the enum.
    return EBackupStatus.valueOf((String) fInfo.get("status"));
  }

  @Override
  public EBackupError getError() {
    Object vError = fInfo.get("error");
    return vError != null ? EBackupError.valueOf((String) vError) : null;
  }

  @Override
  public String getErrorDetails() {
    return (String) fInfo.get("details");
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    // Writes back the parsed map as is, so keys this class does not read are kept.
    pJson.valObject(fInfo);
  }

}
