package ba.optimus.models;

import java.util.UUID;

/**
 * A photo or file, stored in the document table. _id is the local row id, DocumentID the server
 * id (0 until uploaded, negative when the upload was refused). OptionID and ItemID name the
 * object it belongs to, Type the screen that took it. Name is a numeric text the forms refer to.
 * image holds the bytes while they are only local.
 */
public class Document {

    public long _id = 0L;
    public long DocumentID = 0L;
    public int OptionID = 0;
    public long ItemID = 0L;
    public int Type = 0;
    public int DocumentType = 0;
    public String Name = "";
    public String Description = "";
    public String fileName = "";
    public String fileContentType = "";
    public long fileSize = 0L;
    public String data = "{}";
    public byte[] image;
    public long Latitude = 0L;
    public long Longitude = 0L;
    public long dt = System.currentTimeMillis();
    public String uid = UUID.randomUUID().toString();

}
