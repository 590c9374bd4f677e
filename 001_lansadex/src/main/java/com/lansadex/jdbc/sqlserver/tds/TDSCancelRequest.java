package com.lansadex.jdbc.sqlserver.tds;

import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.lansadex.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.lansadex.util.UtilException;

import java.sql.SQLException;

/**
 * An Attention (message type 6, header only), sent from any thread while the reply of the given
 * reader is still on the socket. The server ends that request with DONE_ATTN; the reader of the
 * reply takes it, or the next request does when it comes in a reply of its own.
 */
public class TDSCancelRequest extends TDSRequest
{
    public TDSCancelRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader, SQLServerByteOrderedDataWriter writer)
    {
        super(conn, reader, writer, 6);
    }

    public void submitRequest() throws SQLException
    {
        try
        {
            // This is the same lock as takeReplyChannel, so the owner cannot change between the
            // test and the send, and no other message is being written.
            synchronized (conn)
            {
                // Once this reply has ended or another request owns the socket, an Attention would
                // cancel the wrong request, so nothing is sent.
                if (conn.replyOwner != reader)
                    return;
                conn.setMessageType(6);
                writer.send();
                // Set only after the send succeeded.
                conn.attentionPending = true;
            }
        }
        catch (UtilException e)
        {
            throw conn.fatal(e);
        }
    }
}
