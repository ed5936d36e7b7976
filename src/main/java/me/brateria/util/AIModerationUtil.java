/*
 * Sends chat messages to a remote moderation HTTP endpoint and turns the JSON verdict into a
 * ModerationResult that callers use to censor, block or pass the message. loadConfig reads
 * ai_moderation.yml, builds the response cache and HTTP client, and fires an asynchronous key
 * check. moderateMessage returns early when the module is disabled, the failure breaker is open or
 * the cache already holds the text; otherwise it enqueues a request whose callback runs the reply
 * through parseModerationResponse and convertToCategoryName. Both request paths feed the shared
 * consecutiveFailures and lastFailureTime fields, and a 401 reply turns the module off until the
 * next load. handleFlaggedMessage is a separate follow-up step that logs a flagged result and
 * tells the sender, with Bukkit calls pushed onto the main thread through the scheduler.
 */
package me.brateria.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.brateria.BrateRia;

import net.kyori.adventure.text.Component;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.json.JSONArray;
import org.json.JSONObject;

public class AIModerationUtil {

    private final BrateRia plugin;
    /**
     * Null until loadConfig reaches the enabled path with a usable key; request code only touches
     * it after the enabled check has passed.
     */
    private OkHttpClient httpClient;
    /**
     * Read from config, forced to false when the key is empty or still the placeholder, and
     * cleared at runtime by a 401 reply; only loadConfig sets it back to true.
     */
    private boolean enabled;

    // OpenAI API config
    private String apiKey;
    private String apiUrl;
    private String model;
    /**
     * Applied separately to the connect, read and write phases, so it limits each phase rather
     * than the whole call.
     */
    private int timeoutMs;
    private boolean logActions;
    private boolean notifyStaff;

    // Moderation action config
    private String actionType;
    /**
     * Only the first character of the configured string is kept; an empty string falls back to
     * '*'.
     */
    private char censorChar;

    // Category actions
    private Map<String, String> categoryActions;

    // Cache for API responses
    private Cache<String, ModerationResult> responseCache;
    /**
     * Users test both this flag and responseCache for null, because the cache is only built while
     * the flag is on and may be left over from an earlier load.
     */
    private boolean cacheEnabled;

    // Debug mode for API
    private boolean apiDebug;

    // Circuit breaker properties; written on HTTP callback threads, read on chat threads
    private volatile int consecutiveFailures;
    private volatile long lastFailureTime;
    /**
     * Breaker rule: once five failures are counted, requests are skipped until a minute has passed
     * since the most recent one. The count is not lowered when the cooldown ends, so one more
     * failure stamps a new time and reopens the breaker straight away.
     */
    private static final int MAX_FAILURES = 5;
    private static final long FAILURE_COOLDOWN_MS = 60000; // 1 minute

    // Log util
    private ModerationLogUtil moderationLogUtil;

    /**
     * The log helper is created before loadConfig, which may already start a network call.
     */
    public AIModerationUtil(BrateRia plugin) {
        this.plugin = plugin;
        this.categoryActions = new HashMap<>();
        this.consecutiveFailures = 0;
        this.lastFailureTime = 0;
        this.moderationLogUtil = new ModerationLogUtil(plugin);
        loadConfig();
    }

    /**
     * When the file disables the module, the method returns before touching the key, cache or
     * client, so values from a previous load stay in place but are never used while enabled is
     * false.
     */
    public void loadConfig() {
        // Load the AI moderation config
        File moderationFile = new File(plugin.getDataFolder(), "ai_moderation.yml");
        if (!moderationFile.exists()) {
            // Copies the bundled default on first run; the false flag keeps an existing file from
            // being overwritten.
            plugin.saveResource("ai_moderation.yml", false);
            plugin.getLogger().info("Created ai_moderation.yml");
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(moderationFile);

        // Check if AI moderation is enabled
        this.enabled = config.getBoolean("enabled", false);
        if (!this.enabled) {
            plugin.getLogger().info("AI moderation is disabled in config");
            return;
        }

        // Get API settings
        this.apiKey = config.getString("openai.api_key", "");
        this.apiUrl = config.getString("openai.url", "https://api.openai.com/v1/moderations");
        this.model = config.getString("openai.model", "text-moderation-latest");
        this.timeoutMs = config.getInt("openai.timeout_ms", 10000);
        this.apiDebug = config.getBoolean("openai.debug", false);

        // The literal is the placeholder text of the shipped default file, so an unedited config
        // disables the module instead of sending a bogus key.
        if (apiKey.equals("your-api-key-here") || apiKey.isEmpty()) {
            plugin.getLogger().warning("OpenAI API key is not set in ai_moderation.yml. AI moderation will be disabled.");
            this.enabled = false;
            return;
        }

        // Get action settings
        this.logActions = config.getBoolean("settings.log_actions", true);
        this.notifyStaff = config.getBoolean("settings.notify_staff", true);
        // Upper-casing lets the config use any letter case while parseModerationResponse switches
        // on upper-case names.
        this.actionType = config.getString("settings.action.type", "CENSOR").toUpperCase();

        String censorCharStr = config.getString("settings.action.censor_char", "*");
        this.censorChar = censorCharStr.isEmpty() ? '*' : censorCharStr.charAt(0);

        // Load category actions; a category removed from the file is dropped on reload
        categoryActions.clear();
        // Keys are kept exactly as written and only their values are upper-cased, with IGNORE as
        // the default. Only categories listed here can ever appear in a flagged result.
        if (config.isConfigurationSection("categories")) {
            for (String category : config.getConfigurationSection("categories").getKeys(false)) {
                String action = config.getString("categories." + category, "IGNORE").toUpperCase();
                categoryActions.put(category, action);
            }
        }

        // Initialize cache if enabled
        this.cacheEnabled = config.getBoolean("cache.enabled", true);
        int expireMinutes = config.getInt("cache.expire_minutes", 60);
        int maxSize = config.getInt("cache.max_size", 1000);

        // A fresh cache is built on each load, so verdicts cached before a reload are dropped.
        if (cacheEnabled) {
            this.responseCache = Caffeine.newBuilder()
                    .expireAfterWrite(expireMinutes, TimeUnit.MINUTES)
                    .maximumSize(maxSize)
                    .build();
        }

        // Create HTTP client with timeouts
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        plugin.getLogger().info("AI moderation enabled with model: " + model);
        plugin.getLogger().info("API timeout set to: " + timeoutMs + "ms");

        if (logActions) {
            plugin.getLogger().info("AI moderation categories:");
            for (Map.Entry<String, String> entry : categoryActions.entrySet()) {
                plugin.getLogger().info("- " + entry.getKey() + ": " + entry.getValue());
            }
        }

        // Reset failure counter
        this.consecutiveFailures = 0;
        // Clearing both fields on reload closes the breaker even in the middle of a cooldown.
        this.lastFailureTime = 0;

        // Verify API key works by making a simple API call
        verifyApiKeyAndNotifyAdmins();
    }

    /**
     * Tests if the API key is valid by making a minimal API request
     * and notifies staff with the moderation permission if it succeeds
     */
    private void verifyApiKeyAndNotifyAdmins() {
        // Guard for callers other than loadConfig, which already returns before reaching here when
        // disabled.
        if (!enabled) return;

        // Make request with model-appropriate format
        JSONObject requestBody = new JSONObject();
        requestBody.put("model", model);

        // Handle different input formats based on model
        if (model.equals("omni-moderation-latest")) {
            JSONObject textInput = new JSONObject();
            textInput.put("type", "text");
            textInput.put("text", "Hello world");

            JSONArray inputArray = new JSONArray();
            inputArray.put(textInput);
            requestBody.put("input", inputArray);
        } else {
            // For text-moderation-latest
            requestBody.put("input", "Hello world");
        }

        if (apiDebug) {
            plugin.getLogger().info("API Verification Request: " + requestBody.toString());
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Request request = new Request.Builder()
                .url(apiUrl)
                .post(RequestBody.create(requestBody.toString(), JSON))
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("Content-Type", "application/json")
                .build();

        // enqueue returns at once and the callbacks run on the HTTP client's threads, so
        // loadConfig does not wait for the check. A failure here counts toward the breaker just
        // like a failed moderation call.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                plugin.getLogger().warning("API key verification failed: " + e.getMessage());
                handleApiFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody responseBody = response.body()) {
                    // The unsuccessful-response handler reads the body, and the enclosing
                    // try-with-resources closes it afterwards.
                    if (!response.isSuccessful() || responseBody == null) {
                        plugin.getLogger().warning("API key verification failed with code: " + response.code());
                        handleUnsuccessfulResponse(response, responseBody);
                        return;
                    }

                    String responseString = responseBody.string();
                    if (apiDebug) {
                        plugin.getLogger().info("API verification response: " + responseString);
                    }

                    plugin.getLogger().info("OpenAI API key verified successfully!");

                    // Notify online staff about successful configuration
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // The notice is built and sent inside runTask because Bukkit player access
                        // belongs on the main thread, not the HTTP callback thread.
                        Component message = plugin.getLanguageUtil().getMessage("ai_moderation.enabled", null);
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            if (player.hasPermission("brateria.notify.moderation")) {
                                player.sendMessage(message);
                            }
                        }
                    });
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Error during API key verification", e);
                }
            }
        });
    }

    /**
     * Moderates a message asynchronously and returns the moderation result
     */
    public CompletableFuture<ModerationResult> moderateMessage(String message, Player player) {
        // If module is disabled, return original message
        if (!enabled) {
            // Every fallback result is unflagged and carries the input as both texts, so callers
            // send the message unchanged when moderation cannot run.
            return CompletableFuture.completedFuture(
                    new ModerationResult(false, message, message, Collections.emptySet())
            );
        }

        // Check if too many consecutive failures
        long currentTime = System.currentTimeMillis();
        // Example: failures at 0 to 4 s give a count of 5 with the last at 4 s; a message at 30 s
        // is skipped (26 s is under 60 s), and one at 65 s is sent again.
        if (consecutiveFailures >= MAX_FAILURES && (currentTime - lastFailureTime) < FAILURE_COOLDOWN_MS) {
            if (logActions) {
                plugin.getLogger().warning("Too many API failures recently, skipping moderation temporarily");
            }
            return CompletableFuture.completedFuture(
                    new ModerationResult(false, message, message, Collections.emptySet())
            );
        }

        // Check cache if enabled
        if (cacheEnabled && responseCache != null) {
            // The key is the exact message text alone, so the same text from any player reuses one
            // verdict. A hit returns without the flag log line or staff notification that a live
            // call would produce.
            ModerationResult cachedResult = responseCache.getIfPresent(message);
            if (cachedResult != null) {
                if (logActions) {
                    plugin.getLogger().info("Using cached moderation result for message from " + player.getName());
                }
                return CompletableFuture.completedFuture(cachedResult);
            }
        }

        // Every callback path below completes this future exactly once and never exceptionally, so
        // callers need no error handling.
        CompletableFuture<ModerationResult> future = new CompletableFuture<>();

        // Create request JSON based on model
        JSONObject requestBody = new JSONObject();
        requestBody.put("model", model);

        // Handle different input formats based on model
        if (model.equals("omni-moderation-latest")) {
            JSONObject textInput = new JSONObject();
            textInput.put("type", "text");
            textInput.put("text", message);

            JSONArray inputArray = new JSONArray();
            inputArray.put(textInput);
            requestBody.put("input", inputArray);
        } else {
            // For text-moderation-latest
            requestBody.put("input", message);
        }

        String requestBodyStr = requestBody.toString();
        if (apiDebug) {
            plugin.getLogger().info("Sending API request to: " + apiUrl);
            plugin.getLogger().info("Request body: " + requestBodyStr);
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        Request request = new Request.Builder()
                .url(apiUrl)
                .post(RequestBody.create(requestBodyStr, JSON))
                .addHeader("Authorization", "Bearer " + apiKey)
                .addHeader("Content-Type", "application/json")
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleApiFailure(e);
                // Network errors, including timeouts, count toward the breaker and still let the
                // message through.
                future.complete(new ModerationResult(false, message, message, Collections.emptySet()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody responseBody = response.body()) {
                    // Non-2xx replies are counted as failures and may disable the module (401)
                    // inside the handler before the unflagged result is returned.
                    if (!response.isSuccessful() || responseBody == null) {
                        handleUnsuccessfulResponse(response, responseBody);
                        future.complete(new ModerationResult(false, message, message, Collections.emptySet()));
                        return;
                    }

                    String responseString = responseBody.string();
                    if (apiDebug) {
                        plugin.getLogger().info("API response code: " + response.code());
                        plugin.getLogger().info("API response: " + responseString);
                    }

                    JSONObject json = new JSONObject(responseString);
                    // parseModerationResponse catches its own errors and returns an unflagged
                    // result, so a malformed but valid-JSON reply still resets the failure count
                    // below.
                    ModerationResult result = parseModerationResponse(json, message);

                    // Reset consecutive failures on success
                    consecutiveFailures = 0;

                    // Store in cache if enabled
                    if (cacheEnabled && responseCache != null) {
                        // Only replies that parsed far enough to get here are cached, and
                        // unflagged verdicts are cached as well.
                        responseCache.put(message, result);
                    }

                    if (logActions && result.flagged) {
                        plugin.getLogger().info("OpenAI flagged message from " + player.getName() +
                                ": \"" + message + "\" Categories: " +
                                String.join(", ", result.categories));
                    }

                    // Completing before the staff notice is built lets the waiting caller carry on
                    // while the notice is prepared.
                    future.complete(result);

                    // If notifications are enabled and message was flagged, notify staff
                    if (notifyStaff && result.flagged) {
                        notifyStaffAboutFlaggedMessage(player, message, result);
                    }

                } catch (Exception e) {
                    // Mostly reached when the body is not valid JSON; that counts as one more
                    // failure toward the breaker.
                    plugin.getLogger().log(Level.WARNING, "Error processing OpenAI moderation response", e);
                    handleApiFailure(e);
                    future.complete(new ModerationResult(false, message, message, Collections.emptySet()));
                }
            }
        });

        return future;
    }

    /**
     * synchronized so two callback threads failing at once do not lose an increment; the warning
     * below repeats on the fifth failure and on every one after it until a success resets the
     * count.
     */
    private synchronized void handleApiFailure(Exception e) {
        consecutiveFailures++;
        lastFailureTime = System.currentTimeMillis();

        if (e instanceof SocketTimeoutException) {
            plugin.getLogger().warning("OpenAI API connection timed out. Consider increasing the timeout_ms value in the config.");
        } else if (e instanceof UnknownHostException) {
            plugin.getLogger().warning("Could not resolve OpenAI API host. Check your internet connection and DNS settings.");
        } else {
            plugin.getLogger().log(Level.WARNING, "Failed to call OpenAI moderation API", e);
        }

        if (consecutiveFailures >= MAX_FAILURES) {
            plugin.getLogger().warning("AI moderation has failed " + consecutiveFailures +
                    " times in a row. Temporarily disabling for " +
                    (FAILURE_COOLDOWN_MS / 1000) + " seconds.");
        }
    }

    /**
     * Reads the body as text for the debug log; closing it is left to the caller's
     * try-with-resources.
     */
    private synchronized void handleUnsuccessfulResponse(Response response, ResponseBody responseBody) {
        consecutiveFailures++;
        lastFailureTime = System.currentTimeMillis();

        int statusCode = response.code();
        String responseText = "";
        try {
            if (responseBody != null) {
                responseText = responseBody.string();
            }
        } catch (IOException ignored) {}

        plugin.getLogger().warning("OpenAI API returned unsuccessful response: " + statusCode);

        if (apiDebug && !responseText.isEmpty()) {
            plugin.getLogger().warning("Response body: " + responseText);
        }

        // Handle specific error codes
        switch (statusCode) {
            case 401:
                plugin.getLogger().severe("OpenAI API authentication failed. Your API key is invalid or expired.");
                plugin.getLogger().severe("AI moderation will be disabled until the API key is fixed and the config is reloaded.");
                // Stays off until loadConfig runs again; moderateMessage then returns unflagged
                // results without calling out.
                this.enabled = false;
                break;
            case 403:
                plugin.getLogger().severe("OpenAI API request forbidden. This could mean:");
                plugin.getLogger().severe("1. Your API key doesn't have permission to use the Moderation API");
                plugin.getLogger().severe("2. You've hit rate limits on your API key");
                plugin.getLogger().severe("3. Your OpenAI account may need payment information");
                break;
            case 429:
                plugin.getLogger().warning("OpenAI API rate limit exceeded. Try again later.");
                break;
            case 500:
            case 502:
            case 503:
            case 504:
                plugin.getLogger().warning("OpenAI API server error. Try again later.");
                break;
        }

        // Apply circuit breaker if needed
        if (consecutiveFailures >= MAX_FAILURES) {
            plugin.getLogger().warning("AI moderation has failed " + consecutiveFailures +
                    " times in a row. Temporarily disabling for " +
                    (FAILURE_COOLDOWN_MS / 1000) + " seconds.");
        }
    }

    private ModerationResult parseModerationResponse(JSONObject json, String originalMessage) {
        try {
            // A missing results array throws here and ends in the catch at the bottom, giving an
            // unflagged result.
            JSONArray resultsArray = json.getJSONArray("results");
            if (resultsArray.length() == 0) {
                return new ModerationResult(false, originalMessage, originalMessage, Collections.emptySet());
            }

            // Only the first entry is read because each request carries a single input.
            JSONObject result = resultsArray.getJSONObject(0);
            boolean flagged = result.getBoolean("flagged");

            if (!flagged) {
                return new ModerationResult(false, originalMessage, originalMessage, Collections.emptySet());
            }

            // Parse categories based on model
            JSONObject categories;

            if (model.equals("omni-moderation-latest")) {
                // For omni model, categories might be missing
                categories = result.has("categories") ? result.getJSONObject("categories") : new JSONObject();
            } else {
                categories = result.getJSONObject("categories");
            }

            Set<String> flaggedCategories = new HashSet<>();

            // Walks the configured categories rather than the reply's, so categories the config
            // does not list are ignored. A listed category set to IGNORE is still added when the
            // API marks it true.
            for (String category : categoryActions.keySet()) {
                // Convert category name from config format to API format
                String apiCategory = convertToCategoryName(category);

                if (categories.has(apiCategory) && categories.getBoolean(apiCategory)) {
                    flaggedCategories.add(category);
                }
            }

            if (flaggedCategories.isEmpty()) {
                return new ModerationResult(false, originalMessage, originalMessage, Collections.emptySet());
            }

            // Determine appropriate action based on flagged categories
            boolean shouldBlock = flaggedCategories.stream()
                    .anyMatch(category -> "BLOCK".equals(categoryActions.get(category)));

            // A single flagged category mapped to BLOCK overrides the global action; otherwise the
            // global type applies whatever the other category values are. Example: hate=WARN and
            // violence=BLOCK both flagged gives BLOCK; only hate flagged gives the configured
            // type, such as CENSOR.
            String effectiveAction = shouldBlock ? "BLOCK" : actionType;
            String processedMessage = originalMessage;

            // Apply appropriate action
            switch (effectiveAction) {
                case "CENSOR":
                    StringBuilder censored = new StringBuilder();
                    // Every character, spaces included, is replaced, so the length is kept: "hi
                    // there" becomes "********".
                    for (int i = 0; i < originalMessage.length(); i++) {
                        censored.append(censorChar);
                    }
                    processedMessage = censored.toString();
                    break;
                case "BLOCK":
                    // An empty processed message also makes ModerationResult.shouldBlock return
                    // true.
                    processedMessage = ""; // Block message entirely
                    break;
                case "WARN":
                case "NOTHING":
                // An unrecognised action type leaves the text unchanged but the result is still
                // flagged and carries that action name.
                default:
                    // Keep the message as-is
                    break;
            }

            return new ModerationResult(true, processedMessage, originalMessage, flaggedCategories, effectiveAction);

        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error parsing OpenAI moderation response", e);
            return new ModerationResult(false, originalMessage, originalMessage, Collections.emptySet());
        }
    }

    /**
     * Example for the omni model: self_harm_intent becomes self-harm/intent through its case,
     * while an unlisted self_harm becomes self-harm through the default. Other models use the
     * config name unchanged.
     */
    private String convertToCategoryName(String category) {
        // Maps category names from config format to API format
        if (model.equals("omni-moderation-latest")) {
            // Omni model uses slashes and hyphens instead of underscores
            switch (category) {
                case "harassment_threatening": return "harassment/threatening";
                case "hate_threatening": return "hate/threatening";
                case "self_harm_intent": return "self-harm/intent";
                case "self_harm_instructions": return "self-harm/instructions";
                case "sexual_minors": return "sexual/minors";
                case "violence_graphic": return "violence/graphic";
                default: return category.replace('_', '-');
            }
        } else {
            // For other models, categories are the same
            return category;
        }
    }

    private void notifyStaffAboutFlaggedMessage(Player sender, String originalMessage, ModerationResult result) {
        // Placeholders are filled into the raw template before MiniMessage parses it; only the
        // player's message is escaped, so tags they typed show as text, while the name and
        // categories go in unescaped.
        String notification = plugin.getLanguageUtil().getRawMessage("ai_moderation.staff_notification", null)
                .replace("{player}", sender.getName())
                .replace("{original_message}", plugin.getMiniMessage().escapeTags(originalMessage))
                .replace("{categories}", String.join(", ", result.categories));

        // Parsing happens on the HTTP callback thread; only the sending loop is moved to the main
        // thread.
        Component notificationComponent = plugin.getMiniMessage().deserialize(notification);

        // Execute on main thread to interact with Bukkit API
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("brateria.notify.moderation")) {
                    player.sendMessage(notificationComponent);
                }
            }
        });
    }

    /**
     * Callers invoke this themselves after moderateMessage; it logs to file on the calling thread,
     * then schedules the message to the sender.
     */
    public void handleFlaggedMessage(Player player, ModerationResult result) {
        if (!result.flagged) return;

        // Log to file using the ModerationLogUtil
        List<String> flaggedCategories = new ArrayList<>(result.categories);
        moderationLogUtil.logFlaggedMessage(
                player,
                result.originalMessage,
                result.processedMessage,
                flaggedCategories,
                result.action
        );

        // Notify the player
        Bukkit.getScheduler().runTask(plugin, () -> {
            // A BLOCK action gets the blocked notice; CENSOR, WARN and any other action get the
            // flagged notice.
            if (result.action.equals("BLOCK")) {
                player.sendMessage(plugin.getLanguageUtil().getMessage("ai_moderation.message_blocked", player));
            } else {
                player.sendMessage(plugin.getLanguageUtil().getMessage("ai_moderation.message_flagged", player));
            }
        });
    }

    /**
     * Same as loadConfig, including the new key check and the breaker reset.
     */
    public void reloadSettings() {
        loadConfig();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Verdict holder with public final fields; the categories set is stored as given, so unflagged
     * results share the immutable empty set.
     */
    public static class ModerationResult {
        public final boolean flagged;
        public final String processedMessage;
        public final String originalMessage;
        public final Set<String> categories;
        public final String action;

        public ModerationResult(boolean flagged, String processedMessage, String originalMessage,
                                Set<String> categories) {
            // All fallback and unflagged results use this form, so their action is always NOTHING.
            this(flagged, processedMessage, originalMessage, categories, "NOTHING");
        }

        public ModerationResult(boolean flagged, String processedMessage, String originalMessage,
                                Set<String> categories, String action) {
            this.flagged = flagged;
            this.processedMessage = processedMessage;
            this.originalMessage = originalMessage;
            this.categories = categories;
            this.action = action;
        }

        /**
         * Determines if the message should be blocked from being sent
         */
        public boolean shouldBlock() {
            // The empty-text check also catches a censored empty message: a flagged "" under
            // CENSOR stays "" and so counts as blocked.
            return flagged && (action.equals("BLOCK") || processedMessage.isEmpty());
        }
    }
}
