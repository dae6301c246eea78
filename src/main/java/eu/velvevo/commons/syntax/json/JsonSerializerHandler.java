package eu.velvevo.commons.syntax.json;

/**
 * Reçoit les valeurs lues par un {@link JsonReader} et les écrit dans un sérialiseur.
 */
public class JsonSerializerHandler {

  protected final IJsonSerializer fSerializer;

  public JsonSerializerHandler(IJsonSerializer pSerializer) {
    fSerializer = pSerializer;
  }

  public void onValue(Object pValue) {
    // Writes the whole parsed value, so JSON text can be copied into any serializer, XON included.
    fSerializer.val(pValue);
  }

}
