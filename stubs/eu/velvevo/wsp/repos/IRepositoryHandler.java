package eu.velvevo.wsp.repos;

/**
 * Stand-in for the workspace engine: a service that holds a repository.
 */
public interface IRepositoryHandler {

  IRepository getRepository();

}
