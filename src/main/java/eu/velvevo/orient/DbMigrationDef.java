package eu.velvevo.orient;

/**
 * Migration d'une base : quand la version stockée sous le nom dbVersionName vaut dbVersionTrigger,
 * la tâche est exécutée puis la version devient dbVersionTarget. Une base neuve prend directement
 * la version cible.
 */
public class DbMigrationDef {

  /**
   * Tâche de migration : classe instanciée par son constructeur sans argument.
   */
  public interface IDbMigrationTask {

    void migrate(IDatabase pDb, DbMigrationDef pDef) throws Exception;

  }

  protected final String fDbVersionName;

  protected final int fDbVersionTrigger;

  protected final int fDbVersionTarget;

  protected final String fTaskClass;

  public DbMigrationDef(String pDbVersionName, int pDbVersionTrigger, int pDbVersionTarget, String pTaskClass) {
    fDbVersionName = pDbVersionName;
    fDbVersionTrigger = pDbVersionTrigger;
    fDbVersionTarget = pDbVersionTarget;
    fTaskClass = pTaskClass;
  }

  public String getDbVersionName() {
    return fDbVersionName;
  }

  public int getDbVersionTrigger() {
    return fDbVersionTrigger;
  }

  public int getDbVersionTarget() {
    return fDbVersionTarget;
  }

  /**
   * Each call builds a new instance, from a class loaded by name. It needs an accessible
   * no-argument constructor and must implement IDbMigrationTask, or the cast throws.
   */
  public IDbMigrationTask newTask() throws Exception {
    return (IDbMigrationTask) Class.forName(fTaskClass).getDeclaredConstructor().newInstance();
  }

}
