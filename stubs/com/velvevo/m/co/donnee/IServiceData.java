package com.velvevo.m.co.donnee;

/**
 * Stand-in for the model engine: a data given to a service (NULL: none).
 */
public interface IServiceData {

  IServiceData NULL = new IServiceData() {
  };

}
