package com.eg.btm;

import java.io.File;

/**
 * Fixed values the agent falls back on.
 */
public class Defaults {

	static final String FILE_SEPARATOR = File.separator;
}
