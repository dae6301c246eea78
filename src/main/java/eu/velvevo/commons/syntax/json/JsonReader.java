package eu.velvevo.commons.syntax.json;

/**
 * Lit un texte JSON et en donne la valeur à son handler.
 */
public class JsonReader {

  protected final JsonSerializerHandler fHandler;

  public JsonReader(JsonSerializerHandler pHandler) {
    fHandler = pHandler;
  }

  public void parseValue(String pJson) {
    // A new parser for each call, so one reader can parse several texts.
    fHandler.onValue(new JsonParser().parseValue(pJson));
  }

}
