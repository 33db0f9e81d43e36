package com.mysql.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement named as the MySQL driver's (the test gives it java.sql.Statement when it defines
 * it): its batch runs each statement through executeUpdate, as some drivers do.
 */
public class Batch {

	private final List<String> batch = new ArrayList<>();
	private final Connection connection;
	/**
	 * Every SQL text run, in order, for the test to check.
	 */
	public final List<String> run = new ArrayList<>();

	public Batch(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public void addBatch(String sql) {
		batch.add(sql);
	}

	public int executeUpdate(String sql) {
		run.add(sql);
		return 1;
	}

	public ResultSet executeQuery(String sql) {
		run.add(sql);
		return null;
	}

	/**
	 * Each batched statement goes through executeUpdate, so run records it and its count is always
	 * 1. The batch list is never cleared.
	 */
	public int[] executeBatch() {
		int[] counts = new int[batch.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = executeUpdate(batch.get(i));
		}
		return counts;
	}
}
