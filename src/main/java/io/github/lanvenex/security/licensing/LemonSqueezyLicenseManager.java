/*
 * Decides whether commercial features are enabled by checking a license key against a remote
 * licensing HTTP API and caching the latest answer for 60 minutes. The public checks
 * (isCommercialEditionAllowed, hasFeature, isFeatureAllowed, getCurrentEdition) all go through
 * validateLicense, which consults a single-entry cache before calling validateWithLemonSqueezy.
 * That method posts the key to the validate endpoint; when the license is neither valid nor
 * expired, it calls activateLicense and repeats validation if activation succeeds. Jackson maps
 * the JSON replies into nested response classes, which are reduced to an immutable
 * LicenseValidationResult. The cache fields are volatile so async and sync callers share them, and
 * shutdown closes the shared HTTP client, so it belongs after the last validation.
 */
package io.github.lanvenex.security.licensing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LemonSqueezy License Manager for Bastion Commercial Edition
 * 
 * This class handles API key validation against LemonSqueezy's licensing API
 * to determine if commercial features should be enabled.
 *
 */
public class LemonSqueezyLicenseManager {
    
    /**
     * Static, so the nested LemonSqueezyResponse.isExpired can log through it as well.
     */
    private static final Logger logger = LoggerFactory.getLogger(LemonSqueezyLicenseManager.class);
    
    // LemonSqueezy API configuration
    private static final String LEMONSQUEEZY_API_BASE = System.getProperty("security.licensing.url", "https://api.lemonsqueezy.com/v1");
    
    // How long a license validation result is cached
    private static final long CACHE_VALIDITY_MINUTES = 60; // Cache for 1 hour
    
    /**
     * One mapper serves both directions: it builds the JSON request bodies and parses every
     * response into the nested classes below.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Shared by the validate and activate requests; it is only closed by shutdown.
     */
    private final CloseableHttpClient httpClient;
    
    // Cache for validation results
    private volatile LicenseValidationResult cachedResult;
    /**
     * Records when cachedResult was stored; a cache hit requires now to be before this plus
     * CACHE_VALIDITY_MINUTES. Volatile makes writes from async validation visible to other
     * threads.
     */
    private volatile LocalDateTime cacheTimestamp;
    
    /**
     * A default client is created per manager, so each instance owns its own connection resources
     * until shutdown.
     */
    public LemonSqueezyLicenseManager() {
        this.httpClient = HttpClients.createDefault();
    }
    
    /**
     * Check if the Commercial Edition is allowed with the provided API key
     *
     * @param apiKey The Bastion commercial license key
     * @return true if commercial edition should be enabled
     */
    public boolean isCommercialEditionAllowed(String apiKey) {
        // A null, empty or whitespace-only key such as "   " returns false with no cache lookup or
        // network call, which also keeps a null from reaching apiKey.equals in validateLicense.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            logger.debug("No API key provided - commercial edition not allowed");
            return false;
        }
        
        // Any exception from validation becomes false, so callers get a plain yes/no; a non-blank
        // key only counts if a result comes back and isValid is true.
        try {
            LicenseValidationResult result = validateLicense(apiKey);
            return result != null && result.isValid();
        } catch (Exception e) {
            logger.warn("License validation failed: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * Validate license with LemonSqueezy API
     *
     * @param apiKey The Bastion commercial license key
     * @return LicenseValidationResult containing validation details
     */
    public LicenseValidationResult validateLicense(String apiKey) {
        // Check cache first
        if (cachedResult != null && cacheTimestamp != null) {
            // Example: a result stored at 10:00 expires at 11:00; a call at 10:59 returns the
            // cached result, while one at exactly 11:00 fails isBefore and goes back to the API.
            LocalDateTime cacheExpiry = cacheTimestamp.plusMinutes(CACHE_VALIDITY_MINUTES);
            // The key must match as well as the age: the cache holds one key only, so alternating
            // between two keys makes every call hit the API and overwrite the entry. apiKey must
            // be non-null here.
            if (LocalDateTime.now().isBefore(cacheExpiry) && 
                apiKey.equals(cachedResult.getApiKey())) {
                logger.debug("Using cached license validation result");
                return cachedResult;
            }
        }
        
        try {
            // Whatever comes back is cached, including invalid results, so a rejected key stays
            // rejected for up to an hour unless clearCache is called.
            LicenseValidationResult result = validateWithLemonSqueezy(apiKey);
            
            // Cache the result
            this.cachedResult = result;
            this.cacheTimestamp = LocalDateTime.now();
            
            return result;
        } catch (Exception e) {
            // Reached when the request itself throws, for example an IOException from the network
            // or a JSON parsing error raised inside the response handler.
            logger.error("Failed to validate license with LemonSqueezy: {}", e.getMessage());
            
            // If we have a cached result for this key and the request failed, 
            // use the cached result (grace period)
            if (cachedResult != null && apiKey.equals(cachedResult.getApiKey())) {
                logger.warn("Using cached license result due to API failure");
                return cachedResult;
            }
            
            // This failure result is not cached, so the next call tries the API again.
            return LicenseValidationResult.invalid(apiKey, "License validation failed: " + e.getMessage());
        }
    }
    
    /**
     * Async version of license validation
     *
     * @param apiKey The Bastion commercial license key
     * @return CompletableFuture with validation result
     */
    public CompletableFuture<LicenseValidationResult> validateLicenseAsync(String apiKey) {
        // With no executor given, the work runs on the common ForkJoinPool, and it shares the
        // cache with synchronous calls.
        return CompletableFuture.supplyAsync(() -> validateLicense(apiKey));
    }
    
    /**
     * Check if a specific feature is available based on API key
     *
     * @param apiKey The Bastion commercial license key
     * @param feature The feature to check
     * @return true if feature is available
     */
    public boolean hasFeature(String apiKey, BastionFeature feature) {
        // Unlike isCommercialEditionAllowed, no blank-key check or exception handling comes first,
        // so a blank key is looked up in the cache or sent to the API.
        LicenseValidationResult result = validateLicense(apiKey);
        
        if (result == null || !result.isValid()) {
            // Without a valid license, only features whose required edition is OPEN_SOURCE pass;
            // with one, every feature passes.
            return !feature.isCommercial(); // Only open source features if no valid license
        }
        
        // With a valid license, all features are available
        return true;
    }
    
    /**
     * Attempt to activate a license with LemonSqueezy API
     *
     * @param apiKey The license key to activate
     * @return ActivationResult containing activation details
     */
    private ActivationResult activateLicense(String apiKey) throws IOException {
        // The base URL comes from the security.licensing.url system property when it is set, so
        // both endpoints can be redirected together.
        String url = LEMONSQUEEZY_API_BASE + "/licenses/activate";
        
        HttpPost request = new HttpPost(url);
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-Type", "application/json");
        // The same headers are sent on the validate request, so both calls identify the client the
        // same way.
        request.setHeader("User-Agent", "Bastion-Maven-Plugin/1.1.0");
        
        // Create instance name for this activation
        String instanceName = "Bastion-Maven-Plugin-" + 
            System.getProperty("user.name", "default");
        
        // Create request body
        String requestBody = objectMapper.createObjectNode()
                .put("license_key", apiKey)
                .put("instance_name", instanceName)
                .toString();
        // The body is JSON with license_key and instance_name, where the instance name ends with
        // the OS user.name, or "default" when that property is missing. Different OS users
        // therefore activate under different instance names.
        request.setEntity(new org.apache.hc.core5.http.io.entity.StringEntity(requestBody));
        
        logger.info("\ud83d\udd10 Attempting to activate license with LemonSqueezy...");
        
        // The response handler turns the status into an ActivationResult; an IOException from the
        // network or from parsing propagates to the caller, and validateWithLemonSqueezy converts
        // it into an invalid result.
        return httpClient.execute(request, response -> {
            int statusCode = response.getCode();
            
            // A 200 can still mean failure; the parsed body decides among three outcomes.
            if (statusCode == 200) {
                ActivationResponse activationResponse = objectMapper.readValue(
                    response.getEntity().getContent(), ActivationResponse.class);
                
                // Plain success: the API reports the activation itself.
                if (activationResponse.isActivated()) {
                    logger.info("\u2705 License activation successful!");
                    return new ActivationResult(true, "License activated successfully", null);
                }
                
                // Handle case where license is already activated but not shown as activated
                if (activationResponse.getLicenseKey() != null && 
                    "active".equalsIgnoreCase(activationResponse.getLicenseKey().getStatus())) {
                    // Counted as a success when the license_key status is "active", ignoring case,
                    // even though activated is false; any error text in the reply is passed along.
                    logger.info("\u2705 License is already activated and active!");
                    return new ActivationResult(true, "License already activated", activationResponse.getError());
                }
                
                // When the reply has no error text, a generic message is used so the log and the
                // result always carry a reason.
                String errorMsg = activationResponse.getError() != null ? 
                                activationResponse.getError() : "License not valid after activation";
                logger.warn("\u274c License activation failed: {}", errorMsg);
                return new ActivationResult(false, errorMsg, activationResponse.getError());
            } else if (statusCode == 422) {
                // 422 Unprocessable Entity - license validation error
                logger.warn("\u274c License activation failed: validation error (HTTP 422)");
                // The message suggests the license may already be active, but the result is still
                // a failure, so validation will not retry.
                return new ActivationResult(false, "License validation error - may already be activated", null);
            } else if (statusCode == 404) {
                logger.warn("\u274c License activation failed: license not found");
                return new ActivationResult(false, "License not found", null);
            } else {
                logger.warn("\u274c License activation failed: HTTP {}", statusCode);
                // Any other status, such as 500, becomes a failure naming the code.
                return new ActivationResult(false, "API error: HTTP " + statusCode, null);
            }
        });
    }
    
    /**
     * Make API call to LemonSqueezy to validate the license
     *
     * @param apiKey The license key to validate
     * @return LicenseValidationResult from LemonSqueezy
     * @throws IOException if API call fails
     */
    private LicenseValidationResult validateWithLemonSqueezy(String apiKey) throws IOException {
        // Same base URL as activation; the validate endpoint is the first call for every cache
        // miss.
        String url = LEMONSQUEEZY_API_BASE + "/licenses/validate";
        
        HttpPost request = new HttpPost(url);
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-Type", "application/json");
        request.setHeader("User-Agent", "Bastion-Maven-Plugin/1.1.0");
        
        // Create request body
        String requestBody = objectMapper.createObjectNode()
                .put("license_key", apiKey)
                .toString();
        // Only the key is sent, so validation does not depend on the instance name that activation
        // uses.
        request.setEntity(new org.apache.hc.core5.http.io.entity.StringEntity(requestBody));
        
        logger.debug("Validating license with LemonSqueezy API: {}", url);
        
        // The handler can trigger further HTTP calls, an activation and a repeated validation,
        // before it returns its own result.
        return httpClient.execute(request, response -> {
            int statusCode = response.getCode();
            
            // Only a 200 has a body worth parsing; other codes are mapped straight to invalid
            // results below.
            if (statusCode == 200) {
                LemonSqueezyResponse lsResponse = objectMapper.readValue(
                    response.getEntity().getContent(), LemonSqueezyResponse.class);
                
                // Requires the valid flag, an "active" status and a date that has not passed;
                // anything else goes to the expired or activation branch.
                if (lsResponse.isValidLicense()) {
                    logger.info("\u2705 LemonSqueezy license validation successful");
                    
                    // Customer name and email come from the meta section, and the expiry string
                    // comes from the license key section.
                    return LicenseValidationResult.valid(
                        apiKey,
                        lsResponse.getData().getCustomerName(),
                        lsResponse.getData().getCustomerEmail(),
                        lsResponse.getData().getExpiresAt()
                    );
                } else {
                    // Check if license has expired
                    boolean isExpired = lsResponse.isExpired();
                    
                    // An expired license is not sent to activation, since that cannot fix it.
                    if (isExpired) {
                        logger.warn("\u274c LemonSqueezy license validation failed: license expired");
                        return LicenseValidationResult.invalid(apiKey, "License expired - please renew your monthly subscription");
                    } else {
                        // License might be inactive, try to activate it
                        String status = lsResponse.licenseKey != null ? lsResponse.licenseKey.getStatus() : "unknown";
                        // The status is only logged here; it reads "unknown" when the license_key
                        // section is missing.
                        logger.info("\ud83d\udccb License status: {} - attempting automatic activation...", status);
                        
                        // Try to activate the license
                        try {
                            // On success the whole validate request is repeated, and its result is
                            // returned unchanged.
                            ActivationResult activationResult = activateLicense(apiKey);
                            if (activationResult.isSuccess()) {
                                logger.info("\ud83c\udf89 License automatically activated! Re-validating...");
                                // Recursively validate after successful activation
                                return validateWithLemonSqueezy(apiKey);
                            } else {
                                // The activation message is embedded in the invalid result, so
                                // callers see why activation failed.
                                logger.warn("\u274c Automatic activation failed: {}", activationResult.getMessage());
                                return LicenseValidationResult.invalid(apiKey, 
                                    "License inactive - activation failed: " + activationResult.getMessage());
                            }
                        } catch (Exception e) {
                            // Activation errors are caught here rather than propagated, so they
                            // produce an invalid result that validateLicense caches instead of
                            // falling back to an older cached result.
                            logger.warn("\u274c Automatic activation error: {}", e.getMessage());
                            return LicenseValidationResult.invalid(apiKey, 
                                "License inactive - activation error: " + e.getMessage());
                        }
                    }
                }
            } else if (statusCode == 401) {
                logger.warn("\u274c LemonSqueezy API authentication failed - invalid API key");
                // Mapped to an invalid result instead of an exception, so this answer is cached
                // like any other.
                return LicenseValidationResult.invalid(apiKey, "Invalid API key");
            } else if (statusCode == 404) {
                logger.warn("\u274c LemonSqueezy license not found");
                return LicenseValidationResult.invalid(apiKey, "License not found");
            } else {
                logger.warn("\u274c LemonSqueezy API returned HTTP {}", statusCode);
                // Any other status code, including other 4xx and 5xx codes, becomes an invalid
                // result that names the code.
                return LicenseValidationResult.invalid(apiKey, "API error: HTTP " + statusCode);
            }
        });
    }
    
    /**
     * Clear the validation cache
     */
    public void clearCache() {
        // With both fields null, the next validateLicense goes to the API, and the fallback used
        // on API failure has nothing left to return.
        this.cachedResult = null;
        this.cacheTimestamp = null;
        logger.debug("License validation cache cleared");
    }
    
    /**
     * Get current edition mode based on API key
     *
     * @param apiKey The Bastion commercial license key
     * @return BastionEdition indicating the current edition
     */
    public BastionEdition getCurrentEdition(String apiKey) {
        // Returns OPEN_SOURCE for a blank key, a rejected license or any validation error.
        if (isCommercialEditionAllowed(apiKey)) {
            return BastionEdition.COMMERCIAL;
        } else {
            return BastionEdition.OPEN_SOURCE;
        }
    }
    
    /**
     * Check if a specific feature is allowed
     *
     * @param apiKey The Bastion commercial license key
     * @param feature The feature to check
     * @return true if the feature is allowed
     */
    public boolean isFeatureAllowed(String apiKey, BastionFeature feature) {
        // Open-source features return true without any key check, cache lookup or network call;
        // only commercial features consult the license.
        if (feature.isOpenSource()) {
            return true; // Open source features always allowed
        }
        
        return isCommercialEditionAllowed(apiKey);
    }
    
    /**
     * Shutdown the license manager and cleanup resources
     */
    public void shutdown() {
        // Errors while closing are logged and swallowed, so shutdown does not throw.
        try {
            if (httpClient != null) {
                httpClient.close();
            }
        } catch (Exception e) {
            logger.error("Error during license manager shutdown", e);
        }
    }
    
    // Inner classes for result objects and API responses
    
    /**
     * License validation result
     */
    public static class LicenseValidationResult {
        /**
         * The key is kept inside the result so validateLicense can tell whether the cached entry
         * belongs to the key being checked.
         */
        private final String apiKey;
        private final boolean valid;
        private final String customerName;
        private final String customerEmail;
        private final String expiresAt;
        private final String errorMessage;
        
        /**
         * Private, so results are only created through the valid and invalid factories, which keep
         * the customer fields and the error message mutually exclusive.
         */
        private LicenseValidationResult(String apiKey, boolean valid, String customerName, 
                                      String customerEmail, String expiresAt, String errorMessage) {
            this.apiKey = apiKey;
            this.valid = valid;
            this.customerName = customerName;
            this.customerEmail = customerEmail;
            this.expiresAt = expiresAt;
            this.errorMessage = errorMessage;
        }
        
        public static LicenseValidationResult valid(String apiKey, String customerName, 
                                                  String customerEmail, String expiresAt) {
            // A valid result never carries an error message.
            return new LicenseValidationResult(apiKey, true, customerName, customerEmail, expiresAt, null);
        }
        
        public static LicenseValidationResult invalid(String apiKey, String errorMessage) {
            // An invalid result has null customer name, email and expiry; only the reason is set.
            return new LicenseValidationResult(apiKey, false, null, null, null, errorMessage);
        }
        
        // Getters
        public String getApiKey() { return apiKey; }
        public boolean isValid() { return valid; }
        public String getCustomerName() { return customerName; }
        public String getCustomerEmail() { return customerEmail; }
        public String getExpiresAt() { return expiresAt; }
        public String getErrorMessage() { return errorMessage; }
    }
    
    // LemonSqueezy API Response Classes
    
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LemonSqueezyResponse {
        /**
         * Unknown JSON fields are ignored because of the class annotation; if "valid" is missing,
         * this primitive stays false.
         */
        @JsonProperty("valid")
        private boolean valid;
        
        @JsonProperty("error")
        private String error;
        
        @JsonProperty("license_key")
        private LicenseKeyData licenseKey;
        
        @JsonProperty("meta")
        private ResponseMeta meta;
        
        /**
         * Helper method to check if license is valid based on both "valid" field and status
         */
        public boolean isValidLicense() {
            // Example: valid true, status "Active" and no expires_at give true; status "inactive"
            // gives false, and since it is not expired, validateWithLemonSqueezy then tries
            // activation.
            return valid && licenseKey != null && licenseKey.getStatus() != null && 
                   licenseKey.getStatus().equalsIgnoreCase("active") && !isExpired();
        }
        
        /**
         * Helper method to check if license has expired
         */
        public boolean isExpired() {
            if (licenseKey != null && licenseKey.getExpiresAt() != null) {
                try {
                    // ISO_DATE_TIME accepts an optional offset, but parsing into LocalDateTime
                    // drops it, so the expiry is compared with the local clock as if it were local
                    // time.
                    java.time.LocalDateTime expiryDate = java.time.LocalDateTime.parse(
                        licenseKey.getExpiresAt(), 
                        java.time.format.DateTimeFormatter.ISO_DATE_TIME
                    );
                    return java.time.LocalDateTime.now().isAfter(expiryDate);
                } catch (Exception e) {
                    // An unparseable expiry date is treated as not expired
                    logger.warn("Failed to parse expiry date: {}", licenseKey.getExpiresAt());
                    // An unparseable date counts as not expired, so such a license can still pass
                    // isValidLicense.
                    return false;
                }
            }
            // Without a license_key section or an expires_at value, the license is treated as
            // never expiring.
            return false; // No expiry date means the license does not expire
        }
        
        /**
         * Builds a LicenseData from the license key and meta sections
         */
        public LicenseData getData() {
            // Returns null unless both the license_key and meta sections were present in the
            // reply.
            if (licenseKey != null && meta != null) {
                return new LicenseData(licenseKey, meta);
            }
            return null;
        }
        
        /**
         * Accessors over the parsed reply; the license_key section has no getter here and is read
         * directly inside the class.
         */
        public ResponseMeta getMeta() { return meta; }
        public boolean isValid() { return valid; }
        public String getError() { return error; }
    }
    
    /**
     * A flattened view that combines the license key section with the meta section's customer and
     * product details.
     */
    public static class LicenseData {
        private final String id;
        private final String status;
        private final String customerName;
        private final String customerEmail;
        private final String productName;
        private final String expiresAt;
        
        public LicenseData(LicenseKeyData licenseKey, ResponseMeta meta) {
            // The numeric id becomes a string; a missing id stays null instead of becoming "null".
            this.id = licenseKey.id != null ? String.valueOf(licenseKey.id) : null;
            this.status = licenseKey.status;
            // The customer details come from meta, while the status and expiry come from the
            // license key section.
            this.customerName = meta.getCustomerName();
            this.customerEmail = meta.getCustomerEmail();
            this.productName = meta.getProductName();
            this.expiresAt = licenseKey.expiresAt;
        }
        
        public String getId() { return id; }
        public String getStatus() { return status; }
        public String getCustomerName() { return customerName; }
        public String getCustomerEmail() { return customerEmail; }
        public String getProductName() { return productName; }
        public String getExpiresAt() { return expiresAt; }
    }
    
    /**
     * Shared by the validate and activate replies; LicenseData reads its private fields directly,
     * which nested classes of one top-level class are allowed to do.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LicenseKeyData {
        /**
         * A boxed Integer, so a missing id is null and not 0.
         */
        @JsonProperty("id")
        private Integer id;
        
        @JsonProperty("status")
        private String status;
        
        @JsonProperty("key")
        private String key;
        
        @JsonProperty("expires_at")
        private String expiresAt;
        
        public String getStatus() { return status; }
        public String getExpiresAt() { return expiresAt; }
    }
    
    /**
     * Holds the store, variant, customer and product details that accompany a license in the
     * replies.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseMeta {
        @JsonProperty("store_id")
        private Integer storeId;
        
        @JsonProperty("variant_id")
        private Integer variantId;
        
        @JsonProperty("customer_name")
        private String customerName;
        
        @JsonProperty("customer_email")
        private String customerEmail;
        
        @JsonProperty("product_name")
        private String productName;
        
        public Integer getStoreId() { return storeId; }
        public Integer getVariantId() { return variantId; }
        public String getCustomerName() { return customerName; }
        public String getCustomerEmail() { return customerEmail; }
        public String getProductName() { return productName; }
    }
    
    // Activation API Response Classes
    
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ActivationResponse {
        /**
         * If "activated" is missing, this primitive is false, leaving the status check in
         * activateLicense to decide.
         */
        @JsonProperty("activated")
        private boolean activated;
        
        @JsonProperty("error")
        private String error;
        
        @JsonProperty("license_key")
        private LicenseKeyData licenseKey;
        
        @JsonProperty("meta")
        private ResponseMeta meta;
        
        public boolean isActivated() { return activated; }
        public String getError() { return error; }
        public LicenseKeyData getLicenseKey() { return licenseKey; }
        public ResponseMeta getMeta() { return meta; }
    }
    
    /**
     * License activation result
     */
    public static class ActivationResult {
        private final boolean success;
        private final String message;
        private final String error;
        
        /**
         * Built only from the status and body of an activation reply; message always holds a
         * readable reason, while error holds the API's own error text when there is one.
         */
        public ActivationResult(boolean success, String message, String error) {
            this.success = success;
            this.message = message;
            this.error = error;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public String getError() { return error; }
    }
    
    // Enums
    
    /**
     * Bastion edition modes
     */
    public enum BastionEdition {
        /**
         * Two editions; getCurrentEdition returns one of them, and each feature names the one it
         * requires.
         */
        OPEN_SOURCE("Open Source Community Edition"),
        COMMERCIAL("Commercial Edition");
        
        private final String displayName;
        
        BastionEdition(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * Bastion features
     */
    public enum BastionFeature {
        // Commercial Edition features (require valid API key)
        EMAIL_NOTIFICATIONS("Email Notifications", BastionEdition.COMMERCIAL),
        ADVANCED_REPORTING("Advanced Reporting", BastionEdition.COMMERCIAL),
        PDF_REPORTS("PDF Reports", BastionEdition.COMMERCIAL),
        SARIF_REPORTS("SARIF Reports", BastionEdition.COMMERCIAL),
        EXCEL_REPORTS("Excel Reports", BastionEdition.COMMERCIAL),
        PREMIUM_SCANNERS("Premium Scanners", BastionEdition.COMMERCIAL),
        H2_DATABASE("H2 Persistent Database Support", BastionEdition.COMMERCIAL),
        POSTGRESQL_SUPPORT("PostgreSQL Database Support", BastionEdition.COMMERCIAL),
        MYSQL_SUPPORT("MySQL Database Support", BastionEdition.COMMERCIAL),
        API_ACCESS("REST API Access", BastionEdition.COMMERCIAL),
        PRIORITY_SUPPORT("Priority Support", BastionEdition.COMMERCIAL),
        TREND_ANALYSIS("Historical Trend Analysis", BastionEdition.COMMERCIAL),
        PREDICTIVE_ANALYSIS("Predictive Update Analysis", BastionEdition.COMMERCIAL),
        
        // Open Source Edition features (always available)
        BASIC_SCANNING("Basic Vulnerability Scanning", BastionEdition.OPEN_SOURCE),
        HTML_REPORTS("HTML Reports", BastionEdition.OPEN_SOURCE),
        JSON_REPORTS("JSON Reports", BastionEdition.OPEN_SOURCE),
        CSV_REPORTS("CSV Reports", BastionEdition.OPEN_SOURCE),
        IN_MEMORY_DATABASE("In-Memory Database Support", BastionEdition.OPEN_SOURCE),
        OWASP_SCANNER("OWASP Dependency-Check Scanner", BastionEdition.OPEN_SOURCE),
        MULTI_MODULE_SCANNING("Multi-module Scanning", BastionEdition.OPEN_SOURCE);
        
        /**
         * Each feature constant pairs a display name with the edition that unlocks it.
         */
        private final String displayName;
        private final BastionEdition requiredEdition;
        
        BastionFeature(String displayName, BastionEdition requiredEdition) {
            this.displayName = displayName;
            this.requiredEdition = requiredEdition;
        }
        
        public String getDisplayName() {
            return displayName;
        }
        
        public BastionEdition getRequiredEdition() {
            return requiredEdition;
        }
        
        /**
         * All constants above set a non-null edition, and there are only two editions, so exactly
         * one of isOpenSource and isCommercial is true for each feature.
         */
        public boolean isOpenSource() {
            return requiredEdition == BastionEdition.OPEN_SOURCE;
        }
        
        public boolean isCommercial() {
            return requiredEdition == BastionEdition.COMMERCIAL;
        }
    }
}
