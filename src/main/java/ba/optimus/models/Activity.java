/*
 * Plain data holder with public fields and no behaviour; ActivityID starts at 0, ResourceID and
 * all strings start null, and OptimusGPS_Hosts defaults to false.
 */
package ba.optimus.models;

public class Activity {

    public Long ActivityID = 0L;
    public Long ResourceID;
    public String Name;
    public String Reference;
    public String Description;
    public boolean AdditionalTextRequired;
    public String MandatoryOptions;
    public int Reminder;
    public int Snooze;
    public boolean Assigment;
    public boolean Unassigment;
    public boolean Prolific;
    public boolean Billable;
    public boolean OptimusGPS_Hosts=false;

}
