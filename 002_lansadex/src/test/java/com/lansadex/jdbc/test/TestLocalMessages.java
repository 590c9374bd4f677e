package com.lansadex.jdbc.test;

import com.lansadex.jdbc.base.BaseLocalMessages;

/** Message class of the test root "Test" (loaded by name by BaseMessages). */
public class TestLocalMessages extends BaseLocalMessages {
}
