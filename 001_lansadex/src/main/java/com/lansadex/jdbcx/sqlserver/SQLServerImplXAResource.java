package com.lansadex.jdbcx.sqlserver;

import com.lansadex.jdbc.base.BaseConnection;
import com.lansadex.jdbc.base.BaseConnectionProperties;
import com.lansadex.jdbc.sqlserver.SQLServerConnection;
import com.lansadex.jdbc.sqlserver.tds.TDSDTCRequest;
import com.lansadex.jdbcx.base.BaseImplXAResource;
import com.lansadex.jdbcx.base.BaseXid;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XA resource of a SQL Server connection. start enlists the session in the branch and end
 * defects it, both by TM_PROPAGATE_XACT; the other verbs are transaction-manager requests of
 * their own (see TDSDTCRequest). A branch goes on the wire as LONG formatId, BYTE gtrid length,
 * BYTE bqual length, gtrid, bqual.
 */
public class SQLServerImplXAResource extends BaseImplXAResource
{
    private final SQLServerConnection connection;

    /**
     * The connection must be a SQLServerConnection, or the cast throws ClassCastException.
     */
    public SQLServerImplXAResource(SQLServerDataSource dataSource, BaseConnection connection)
    {
        this.connection = (SQLServerConnection) connection;
        // No local transaction may be open while the session is enlisted.
        requiredLocalAutoCommit = 1;
    }

    public void start(Xid xid, int flags) throws XAException
    {
        request(TDSDTCRequest.PROPAGATE, xid);
    }

    public void end(Xid xid, int flags) throws XAException
    {
        // end sends an empty payload, so PROPAGATE carries no branch and takes the session out of
        // the one it joined at start.
        request(TDSDTCRequest.PROPAGATE, null);
    }

    public int prepare(Xid xid) throws XAException
    {
        return request(TDSDTCRequest.PREPARE, xid);
    }

    /** The server commits a prepared branch in two phases, any other in one. */
    public void commit(Xid xid, boolean onePhase) throws XAException
    {
        request(TDSDTCRequest.COMMIT, xid);
    }

    public void rollback(Xid xid) throws XAException
    {
        request(TDSDTCRequest.ROLLBACK, xid);
    }

    /** The server completes no branch on its own, so there is never one to forget. */
    public void forget(Xid xid) throws XAException
    {
        throw new XAException(XAException.XAER_NOTA);
    }

    public Xid[] recover(int flags) throws XAException
    {
        TDSDTCRequest r = connection.createTDSDTCRequest();
        ArrayList<Xid> xids = new ArrayList<Xid>();
        try
        {
            // RECOVER takes no branch. Each reply row holds one branch in column 1, laid out as
            // request writes it.
            r.execute(TDSDTCRequest.RECOVER, new byte[0]);
            while (r.getRow(null))
            {
                final byte[] b = (byte[]) r.getColumn(1).data.getObject();
                xids.add(new BaseXid()
                {
                    {
                        // Little-endian, mirroring request: bytes 78 56 34 12 give formatId
                        // 0x12345678. The top byte keeps its sign, so negative ids come back
                        // unchanged.
                        formatId = b[0] & 0xFF | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | b[3] << 24;
                        // The gtrid length is read from b[4]. The bqual runs from the end of the
                        // gtrid to the end of the row, so b[5] is never read.
                        gtrid = Arrays.copyOfRange(b, 6, 6 + b[4]);
                        bqual = Arrays.copyOfRange(b, 6 + b[4], b.length);
                    }
                });
            }
            r.processReply(2, null);
        }
        catch (SQLException e)
        {
            throw error(e);
        }
        return xids.toArray(new Xid[xids.size()]);
    }

    /** One resource manager per server and database. */
    public boolean isSameRM(BaseImplXAResource other) throws XAException
    {
        // Resources match only when server name, port and database agree as text, e.g.
        // host:1433/sales.
        return other instanceof SQLServerImplXAResource && rm().equals(((SQLServerImplXAResource) other).rm());
    }

    private String rm()
    {
        BaseConnectionProperties p = connection.getConnectProperties();
        return p.get("serverName") + ":" + p.get("portNumber") + "/" + p.get("databaseName");
    }

    private int request(int type, Xid xid) throws XAException
    {
        byte[] b = new byte[0];
        if (xid != null)
        {
            byte[] g = xid.getGlobalTransactionId(), q = xid.getBranchQualifier();
            int f = xid.getFormatId();
            // Six header bytes plus both ids: a 3-byte gtrid and a 2-byte bqual give an 11-byte
            // payload.
            b = new byte[6 + g.length + q.length];
            b[0] = (byte) f;
            b[1] = (byte) (f >> 8);
            b[2] = (byte) (f >> 16);
            b[3] = (byte) (f >> 24);
            // Xid caps each id at 64 bytes, so each length fits in one byte.
            b[4] = (byte) g.length;
            b[5] = (byte) q.length;
            System.arraycopy(g, 0, b, 6, g.length);
            System.arraycopy(q, 0, b, 6 + g.length, q.length);
        }
        int rc;
        try
        {
            rc = connection.createTDSDTCRequest().execute(type, b);
        }
        catch (SQLException e)
        {
            throw error(e);
        }
        // XA_RDONLY passes so prepare can report a read-only branch. Any other code becomes the
        // XAException's error code.
        if (rc != XAResource.XA_OK && rc != XAResource.XA_RDONLY)
            throw new XAException(rc);
        return rc;
    }

    private static XAException error(SQLException e)
    {
        // Every driver failure maps to XAER_RMERR, with the SQLException kept as the cause.
        XAException x = new XAException(XAException.XAER_RMERR);
        x.initCause(e);
        return x;
    }
}
