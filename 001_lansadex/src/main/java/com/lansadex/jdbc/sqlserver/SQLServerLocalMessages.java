package com.lansadex.jdbc.sqlserver;

import com.lansadex.jdbc.base.BaseLocalMessages;

/** The SQL Server driver's own messages (SQLServerLocal.properties). */
public class SQLServerLocalMessages extends BaseLocalMessages
{
}
