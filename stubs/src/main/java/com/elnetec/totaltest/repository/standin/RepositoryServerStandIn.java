// Stand-in for the maker's repository server (REST API under /totaltestapi/ and the enterprise-services version and security-mode calls).
package com.elnetec.totaltest.repository.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Serves the calls the CLI makes from the JSON files of a data folder: ces.json ({"version", "authenticationMode",
 * "users": {user: password}}), environments.json, connections.json, components.json, mockups.json,
 * jobdefinitions.json (arrays of objects with an "id") and codecoverage.json (coverage entries with "environmentId"
 * and, optionally, "ccid"). Posted results are stored in results.json. With an authentication mode other than NONE
 * every repository call needs Basic credentials of a user, or a token from authenticate/server.
 */
public final class RepositoryServerStandIn
{
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path folder;
    private final Set<String> tokens = new HashSet<>();

    private RepositoryServerStandIn(Path folder)
    {
        this.folder = folder;
    }

    /** Arguments: port, data folder. */
    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    /** Starts the stand-in on the loopback port (0 = any free port) with the data folder. */
    public static HttpServer start(int port, Path folder) throws IOException
    {
        RepositoryServerStandIn standIn = new RepositoryServerStandIn(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath().replaceFirst("^/(totaltestapi/)?", "");
        String[] p = path.split("/");
        JsonElement cesFile = file("ces");
        JsonObject ces = cesFile.isJsonObject() ? cesFile.getAsJsonObject() : new JsonObject();
        try
        {
            if (path.equals("elnetec/ws/Config/version") && ces.has("version"))
            {
                JsonObject version = new JsonObject();
                version.add("version", ces.get("version"));
                reply(ex, 200, wrap("CesVersionResponse", "productVersion", version));
            }
            else if (path.equals("elnetec/ws/security/mode"))
            {
                reply(ex, 200, wrap("securityMode", "authenticationMode", ces.get("authenticationMode")));
            }
            else if (path.equals("authenticate/server") && ex.getRequestMethod().equals("POST"))
            {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                JsonObject answer = new JsonObject();
                answer.addProperty("token", token);
                reply(ex, 200, answer);
            }
            else if (!allowed(ex, ces))
            {
                reply(ex, 401, error("Unauthorized"));
            }
            else if (path.equals("result") && ex.getRequestMethod().equals("POST"))
            {
                reply(ex, 200, store(GSON.fromJson(body, JsonObject.class)));
            }
            else if (p.length == 1 && (p[0].equals("environment") || p[0].equals("connection")))
            {
                reply(ex, 200, file(p[0] + "s"));
            }
            else if (p.length == 2 && (p[0].equals("environment") || p[0].equals("connection") || p[0].equals("component")
                    || p[0].equals("mockup") || p[0].equals("jobdefinition")))
            {
                JsonArray found = where(file(p[0] + "s"), "id", p[1], null, null);
                reply(ex, found.size() == 0 ? 404 : 200, found.size() == 0 ? error("No " + p[0] + " with id: " + p[1]) : found.get(0));
            }
            else if (p.length == 4 && p[0].equals("environment") && p[2].equals("component"))
            {
                reply(ex, 200, where(file("components"), "environmentId", p[1], "componentName", p[3]));
            }
            else if (p.length == 5 && p[0].equals("codecoverage") && p[1].equals("environment") && p[3].equals("ccid"))
            {
                JsonArray coverage = new JsonArray();
                for (JsonElement entry : where(file("codecoverage"), "environmentId", p[2], null, null))
                {
                    JsonElement ccid = entry.getAsJsonObject().get("ccid");
                    if (ccid == null || ccid.getAsString().equals(p[4]))
                    {
                        coverage.add(entry);
                    }
                }
                reply(ex, 200, coverage);
            }
            else
            {
                reply(ex, 404, error("Not served: " + ex.getRequestMethod() + " " + path));
            }
        }
        catch (RuntimeException e)
        {
            reply(ex, 500, error(String.valueOf(e)));
        }
    }

    /** True when security is off, or the call carries a token given out here or Basic credentials of a user. */
    private boolean allowed(HttpExchange ex, JsonObject ces)
    {
        String mode = ces.has("authenticationMode") ? ces.get("authenticationMode").getAsString() : "NONE";
        String token = ex.getRequestHeaders().getFirst("token");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (mode.equalsIgnoreCase("NONE") || tokens.contains(token))
        {
            return true;
        }
        if (auth == null || !auth.startsWith("Basic ") || !ces.has("users"))
        {
            return false;
        }
        try
        {
            String[] user = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            JsonElement password = ces.getAsJsonObject("users").get(user[0]);
            return user.length == 2 && password != null && password.getAsString().equals(user[1]);
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    /** Stores a posted result with a new id; a suite gets its suite id, a test keeps a known context id or gets a new one. */
    private JsonObject store(JsonObject result) throws IOException
    {
        JsonArray results = file("results").getAsJsonArray();
        String id = "R" + (results.size() + 1);
        result.addProperty("id", id);
        if ("SUITE".equals(text(result, "type")))
        {
            JsonArray same = where(results, "externalReference", text(result, "externalReference"), "type", "SUITE");
            result.addProperty("suiteId", same.size() > 0 ? text(same.get(0).getAsJsonObject(), "suiteId") : "S" + id);
        }
        else if (text(result, "contextId") == null || where(results, "contextId", text(result, "contextId"), null, null).size() == 0)
        {
            result.addProperty("contextId", "C" + id);
        }
        results.add(result);
        Files.writeString(folder.resolve("results.json"), GSON.toJson(results));
        return result;
    }

    private JsonElement file(String name) throws IOException
    {
        Path file = folder.resolve(name + ".json");
        return Files.exists(file) ? GSON.fromJson(Files.readString(file), JsonElement.class) : new JsonArray();
    }

    /** The objects whose field equals value (and field2 equals value2 ignoring case, when given). */
    private static JsonArray where(JsonElement list, String field, String value, String field2, String value2)
    {
        JsonArray found = new JsonArray();
        for (JsonElement e : list.getAsJsonArray())
        {
            JsonObject o = e.getAsJsonObject();
            if (value.equals(text(o, field)) && (field2 == null || value2.equalsIgnoreCase(text(o, field2))))
            {
                found.add(o);
            }
        }
        return found;
    }

    private static String text(JsonObject o, String field)
    {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }

    private static JsonObject wrap(String outer, String field, JsonElement value)
    {
        JsonObject inner = new JsonObject();
        inner.addProperty("returnCode", 0);
        inner.addProperty("reasonCode", 0);
        inner.add(field, value);
        JsonObject o = new JsonObject();
        o.add(outer, inner);
        return o;
    }

    private static JsonObject error(String message)
    {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    private static void reply(HttpExchange ex, int code, JsonElement answer) throws IOException
    {
        System.out.println("repository stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
