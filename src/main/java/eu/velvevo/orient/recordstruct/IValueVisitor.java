package eu.velvevo.orient.recordstruct;

/**
 * Visiteur d'un arbre de valeurs.
 */
public interface IValueVisitor {

  enum Result {
    /** Continuer, sous-valeurs comprises. */
    gotoNext,
    /** Continuer sans visiter les sous-valeurs. */
    skipSubValues,
    /** Arrêter toute la visite. */
    stopVisiting;

    /**
     * @return le résultat à rendre au parent une fois la valeur visitée.
     */
    public Result returnResult() {
      // skipSubValues is reported to the parent as gotoNext, so the siblings are still visited;
      // only stopVisiting ends the whole walk.
      return this == stopVisiting ? stopVisiting : gotoNext;
    }
  }

  Result visitValue(IValue<?> pValue);

}
