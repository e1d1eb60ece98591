/*
 * Empty class that declares no fields, constructors or methods.
 */
package ba.optimus.models;

public class Log {
  
}
