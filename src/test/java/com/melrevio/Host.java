package com.melrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Supplier;

import me.clip.placeholderapi.PlaceholderAPI;

import standin.StandinServer;

/** MelreVio on the stand-in server, in a folder of its own, as the server enables it. */
final class Host implements AutoCloseable {

    final File data;
    final StandinServer server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private boolean running;

    Host(File folder) {
        data = new File(folder, "plugins/MelreVio");
        server = new StandinServer(new File("target/classes"), folder, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Writes a file under plugins/MelreVio, e.g. config.yml before start or before a reload. */
    Host file(String name, String text) throws IOException {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return this;
    }

    /** Enables the plugin and waits until the statistics are loaded. */
    Host start() throws Exception {
        server.start();
        running = true;
        eventually(() -> String.valueOf(output().contains("player statistics records")), "true");
        return this;
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        int from = output().length();
        for (String line : lines) {
            server.dispatch(line);
        }
        return output().substring(from);
    }

    /** What the console's papi prints, taken straight from PlaceholderAPI so that no async output mixes in. */
    String papi(String player, String text) {
        return PlaceholderAPI.setPlaceholders(server.player(player), text);
    }

    @Override
    public void close() {
        if (running) {
            running = false;
            server.stop();
        }
    }

    /** Polls for up to 15 s until actual gives expected. */
    static void eventually(Supplier<String> actual, String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!expected.equals(actual.get()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(expected, actual.get());
    }

    /** The plugin's SQLite database. */
    Connection sqlite() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + new File(data, "playerdata/data.db"));
    }

    /** The first column of the first row, "none" without rows, or the error. */
    static String query(Connection connection, String sql, Object... values) {
        try (PreparedStatement statement = prepare(connection, sql, values); ResultSet rows = statement.executeQuery()) {
            return rows.next() ? rows.getString(1) : "none";
        } catch (SQLException e) {
            return e.getMessage();
        }
    }

    static void update(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, values)) {
            statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
