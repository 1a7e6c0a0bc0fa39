package com.plugin.sasauto.database;

/**
 * A received message as it is stored in the messages table.
 */
public class Message {
    /**
     * id is the INTEGER PRIMARY KEY, and insert() rejects a duplicate id without throwing.
     */
    public int id;
    public long time;
    public String title;
    public String messageBody;
    public String latitude;
    public String longitude;
    public String agency;
    public String eventId;
    public String messageInputTime;
    public String user;
    public String messageType;
}
