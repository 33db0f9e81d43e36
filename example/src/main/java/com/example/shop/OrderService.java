package com.example.shop;

import java.io.IOException;
import java.sql.*;

/**
 * The shop's business logic (a POJO of an included package): stores an order in H2, lets a thread
 * check the stock and runs a small process.
 */
public class OrderService {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the last connection closes, so
	 * the table made by createTable survives for later connections.
	 */
	private static final String URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";

	/**
	 * Runs once at startup; a second call fails because ORDERS already exists.
	 */
	void createTable() throws SQLException {
		try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE ORDERS (ID INT AUTO_INCREMENT PRIMARY KEY, ITEM VARCHAR(50))");
		}
	}

	public String placeOrder(String item) throws IOException {
		try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
			// With autocommit off, the order row and the two batched rows are committed together,
			// so each call adds three rows.
			c.setAutoCommit(false);
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO ORDERS (ITEM) VALUES (?)")) {
				ps.setString(1, item);
				ps.executeUpdate();
			}
			s.addBatch("INSERT INTO ORDERS (ITEM) VALUES ('gift wrap')");
			s.addBatch("INSERT INTO ORDERS (ITEM) VALUES ('card')");
			s.executeBatch();
			c.commit();
			// Counts every row so far after the commit, e.g. 3 after the first order and 6 after
			// the second.
			try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM ORDERS")) {
				rs.next();
				return "order for " + item + " placed; " + rs.getInt(1) + " rows; stock " + checkStock() + "; " + ship();
			}
		} catch (SQLException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	int checkStock() throws InterruptedException {
		StockCheck check = new StockCheck();
		check.start();
		// join waits for run to end, and it also makes the value run wrote to left visible here.
		check.join();
		return check.left;
	}

	String ship() throws IOException, InterruptedException {
		Process p = new ProcessBuilder("echo", "shipped").start();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe.
		String line = new String(p.getInputStream().readAllBytes()).trim();
		p.waitFor();
		return line;
	}

	/** The thread that checks the stock. */
	static class StockCheck extends Thread {

		int left;

		@Override
		public void run() {
			left = 42;
		}
	}
}
