/*
 * Bundles one Record, Form, Order, Visit and Process reference, each null until assigned.
 */
package ba.optimus.models;

public class Temp {
    public Record record;

    public Form form;
    public Order order;
    public Visit visit;

    public Process process;

}
