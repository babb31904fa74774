package com.ai.bayes.server.servlet;

import java.io.IOException;

/**
 * A server-sent event source; it is opened with an emitter used to push
 * events, data and comments to the client.
 */
public interface EventSource 
{
    /**
     * Handed to onOpen; each write may throw IOException, which onOpen can pass on.
     */
    interface Emitter
    {
        void event(String name,String  data) throws IOException;
        void data(String data) throws IOException;
        void comment(String comment) throws IOException;
        void close();
    }
    
    void onOpen(Emitter emitter) throws IOException;
    void onClose();

}
