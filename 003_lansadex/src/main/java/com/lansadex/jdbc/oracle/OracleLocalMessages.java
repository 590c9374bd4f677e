package com.lansadex.jdbc.oracle;

import com.lansadex.jdbc.base.BaseLocalMessages;

/** The Oracle message table (OracleLocal.properties). */
public class OracleLocalMessages extends BaseLocalMessages {
}
