// Stand-in for the hosted back end the SDK talks to (the web services under <host>/V<n>/<Service>.asmx/<Method>,
// the S3 bucket the SDK uploads to, and plain file downloads): a small working server on 127.0.0.1 that keeps
// its state in memory, loaded from backend-data.json. It routes on the method name, checks every request's
// ContentMD5 and Authorization against the app key, and answers in the XML-wrapped JSON envelope the client
// strips.
package renbedor.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import renbedor.ZenlaNo.LiErrorHandler.RenbedorResponse;
import renbedor.kit.IAP.Data.LiIAPConsts.IAPKind;
import renbedor.kit.IAP.IAP.LiCurrency;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Usage: {@code LiBackendServer server = new LiBackendServer(0).start(); ... server.getUrl() ...; server.stop();}
 * The port is bound by the constructor (0 = any free port; getUrl() names the one bound).
 */
public class LiBackendServer {
	// Result codes of LiErrorHandler.RenbedorResponse that the server side uses.
	private static final int RESPONSE_ERROR = RenbedorResponse.RESPONSE_ERROR.response(),
			SUCCESSFUL = RenbedorResponse.RESPONSE_SUCCESSFUL.response(),
			ACCESS_DENIED = RenbedorResponse.RESPONSE_ACCESS_DENIED.response(),
			NO_DATA = RenbedorResponse.RESPONSE_ACCESS_NO_DATA.response(),
			USER_NOT_EXIST = RenbedorResponse.RESPONSE_APP_USER_NOT_EXIST.response(),
			USER_NAME_EXIST = RenbedorResponse.RESPONSE_APP_USER_NAME_EXIST.response(),
			USER_NAME_NOT_VALID = RenbedorResponse.RESPONSE_APP_USER_NAME_NOT_VALID.response(),
			PASSWORD_NOT_VALID = RenbedorResponse.RESPONSE_APP_USER_PASSWORD_NOT_VALID.response(),
			PASSWORD_DOES_NOT_MATCH = RenbedorResponse.RESPONSE_APP_USER_PASSWORD_DOES_NOT_MATCH.response(),
			USER_NOT_REGISTERED = RenbedorResponse.RESPONSE_APP_USER_NOT_REGISTERED.response(),
			USER_ALREADY_REGISTERED = RenbedorResponse.RESPONSE_APP_USER_IS_ALREADY_REGISTERED.response(),
			HASH_DOES_NOT_MATCH = RenbedorResponse.RESPONSE_HASH_DOES_NOT_MATCH.response(),
			MD5_DOES_NOT_MATCH = RenbedorResponse.RESPONSE_MD5_DOES_NOT_MATCH.response(),
			FACEBOOK_TOKEN_EXPIRED = RenbedorResponse.RESPONSE_FACEBOOK_TOKEN_EXPIRED.response(),
			RECEIPT_NOT_VALID = RenbedorResponse.RESPONSE_APP_TRANSACTION_RECEIPT_NOT_VALID.response(),
			RECEIPT_EXISTS = RenbedorResponse.RESPONSE_APP_TRANSACTION_RECEIPT_EXISTS.response(),
			STORE_ITEM_NOT_VALID = RenbedorResponse.RESPONSE_APP_STORE_ITEM_NOT_VALID.response(),
			PRODUCT_NOT_VALID = RenbedorResponse.RESPONSE_APP_PRODUCT_NOT_VALID.response(),
			PARAMETERS_NOT_VALID = RenbedorResponse.RESPONSE_APP_TRANSACTION_PARAMETERS_NOT_VALID.response(),
			INVENTORY_NOT_ENOUGH = RenbedorResponse.RESPONSE_APP_INVENTORY_IS_NOT_ENOUGH.response();

	/** User fields only the user methods and the store may change. */
	private static final List<String> USER_PROTECTED = Arrays.asList("_id", "UserID", "UserName", "UserPassword",
			"UserMainCurrencyBalance", "UserSecondaryCurrencyBalance", "UserIsRegistered", "UserIsRegisteredFacebook",
			"UserFacebookID", "UserRegisterDate", "UserLastLogin", "UT", "AT", "DbActionIsRegular", "$inc");

	private final HttpServer http;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	private final long idPrefix = System.currentTimeMillis() / 1000;
	private long idCounter;
	private long lastTime;

	private String appId;
	private String appKey;
	private String googlePublicKey = "";
	private Map<String, Object> newUserDefaults = new LinkedHashMap<>();
	private final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();
	private final List<Map<String, Object>> tombstones = new ArrayList<>();
	private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> inventories = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> profiles = new LinkedHashMap<>();
	private final List<Map<String, Object>> tpActions = new ArrayList<>();
	private final Map<String, Map<String, Object>> facebookUsers = new LinkedHashMap<>();
	private final List<Map<String, Object>> analytics = new ArrayList<>();
	private final List<Map<String, Object>> pushMessages = new ArrayList<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private final Set<String> receipts = new HashSet<>();
	private final Set<String> googleOrders = new HashSet<>();
	private final Set<String> awsKeys = new HashSet<>();
	private final List<String> requestLog = new ArrayList<>();
	private final Map<String, Integer> fileHits = new LinkedHashMap<>();

	/** A refusal: the code goes to LiRespType (or ActionRespType), the message to LiRespMsg. */
	private static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public LiBackendServer(int port) throws IOException {
		this(port, null);
	}

	/**
	 * @param dataFile path of the data file; null loads stubs/renbedor/backend/backend-data.json under the
	 *                 working directory
	 */
	public LiBackendServer(int port, String dataFile) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "LiBackendServer");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::serve);
		loadData(dataFile);
	}

	public LiBackendServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** The value for LiConfig's server URL, e.g. http://127.0.0.1:40123 */
	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	// ---------------------------------------------------------------- data file

	@SuppressWarnings("unchecked")
	private void loadData(String dataFile) throws IOException {
		InputStream in = new FileInputStream(dataFile != null ? dataFile : "stubs/renbedor/backend/backend-data.json");
		String text = new String(readAll(in), StandardCharsets.UTF_8).replace("{SERVER}", getUrl());
		Map<String, Object> data = (Map<String, Object>) LiBackendJson.parse(text);
		appId = str(data.get("AppID"));
		appKey = str(data.get("AppKey"));
		newUserDefaults = map(data.get("NewUser"));
		long now = now();
		for (Map.Entry<String, Object> cls : map(data.get("Collections")).entrySet()) {
			for (Object o : list(cls.getValue())) {
				Map<String, Object> obj = new LinkedHashMap<>((Map<String, Object>) o);
				obj.put("_id", obj.get("_id") == null ? newId() : str(obj.get("_id")));
				obj.put("UT", now);
				obj.put("AT", 1L);
				coll(cls.getKey()).put((String) obj.get("_id"), obj);
			}
		}
		for (Object o : list(data.get("FacebookUsers"))) {
			Map<String, Object> fb = map(o);
			facebookUsers.put(str(fb.get("Token")), fb);
		}
		for (Map.Entry<String, Object> e : map(data.get("Files")).entrySet()) {
			files.put(e.getKey(), Base64.getDecoder().decode(str(e.getValue())));
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			if (method.equals("POST")) {
				String reply = api(path.substring(path.lastIndexOf('/') + 1), ex.getRequestHeaders(), decodeForm(body));
				send(ex, 200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("PUT")) {
				s3Put(ex, path.substring(1), body);
			} else if (method.equals("GET")) {
				byte[] file;
				synchronized (this) {
					fileHits.merge(path.substring(1), 1, Integer::sum);
					file = files.get(path.substring(1));
				}
				if (file != null) {
					String type = URLConnection.guessContentTypeFromName(path);
					send(ex, 200, type == null ? "application/octet-stream" : type, file);
				} else if (path.equals("/") || path.length() == 0) {
					send(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(ex, 405, "text/plain; charset=utf-8", null);
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	private static Map<String, String> decodeForm(byte[] body) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0) {
				form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** The S3 PUT of AmazonS3Client (path style: /<bucket>/<key>), plain or aws-chunked. */
	private void s3Put(HttpExchange ex, String key, byte[] body) throws IOException {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		int at = auth.indexOf("Credential=");
		// Only the access key id between Credential= and the next slash is checked against the
		// keys GetAmazonCredentials handed out; the signature, request date and session token go
		// unchecked, while S3 refuses a request whose signature does not match with
		// SignatureDoesNotMatch.
		String accessKey = at < 0 ? "" : auth.substring(at + 11, Math.max(at + 11, auth.indexOf('/', at)));
		synchronized (this) {
			if (!awsKeys.contains(accessKey)) {
				send(ex, 403, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>InvalidAccessKeyId</Code>"
						+ "<Message>The AWS Access Key Id you provided does not exist in our records.</Message></Error>")
						.getBytes(StandardCharsets.UTF_8));
				return;
			}
			String encoding = String.valueOf(ex.getRequestHeaders().getFirst("Content-Encoding"));
			String sha = String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256"));
			if (encoding.contains("aws-chunked") || sha.startsWith("STREAMING-")) {
				body = decodeChunked(body);
			}
			// Any bucket name in the path is accepted and the body is stored under bucket/key,
			// where S3 answers NoSuchBucket for a bucket that does not exist.
			files.put(key, body);
		}
		ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
		send(ex, 200, null, null);
	}

	private static byte[] decodeChunked(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < body.length) {
			int eol = pos;
			while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n')) {
				eol++;
			}
			String header = new String(body, pos, eol - pos, StandardCharsets.ISO_8859_1);
			// The ;chunk-signature=... part of each chunk header is dropped without being checked,
			// unlike S3, which verifies the signature of every chunk.
			int size = Integer.parseInt(header.split(";")[0].trim(), 16);
			if (size == 0) {
				break;
			}
			out.write(body, eol + 2, size);
			pos = eol + 2 + size + 2;
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- envelope, checks, routing

	private synchronized String api(String method, Headers h, Map<String, String> form) {
		requestLog.add(method);
		int code = SUCCESSFUL;
		String message = "Successful";
		Map<String, Object> data = new LinkedHashMap<>();
		try {
			String params = form.get("ParametersArray");
			failIf(params == null, RESPONSE_ERROR, "Missing ParametersArray");
			checkSignature(h, params);
			data = dispatch(method, LiBackendJson.parse(params), h, form);
		} catch (Fail f) {
			code = f.code;
			message = f.getMessage();
			data = new LinkedHashMap<>();
		} catch (RuntimeException e) {
			code = RESPONSE_ERROR;
			message = "Bad request: " + e;
			data = new LinkedHashMap<>();
		}
		Map<String, Object> envelope = new LinkedHashMap<>();
		envelope.put("LiRespType", (long) code);
		envelope.put("LiRespMsg", message);
		envelope.put("LiRespTime", date(now()));
		envelope.put("LiRespData", data);
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
				+ LiBackendJson.write(envelope) + "</string>";
	}

	/** ContentMD5 = MD5(ParametersArray); Authorization = HMAC-SHA1(app key, ContentMD5 + RequestDate + AppDeviceID + AppID). */
	private void checkSignature(Headers h, String params) {
		failIf(appId == null || !appId.equals(h.getFirst("AppID")), ACCESS_DENIED, "Unknown application");
		try {
			String md5 = h.getFirst("ContentMD5");
			failIf(md5 == null || !md5.equalsIgnoreCase(md5(params.getBytes(StandardCharsets.UTF_8))), MD5_DOES_NOT_MATCH,
					"MD5 Does Not Match");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String signed = md5 + h.getFirst("RequestDate") + h.getFirst("AppDeviceID") + h.getFirst("AppID");
			String expected = hex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
			failIf(!expected.equalsIgnoreCase(String.valueOf(h.getFirst("Authorization"))), HASH_DOES_NOT_MATCH,
					"Hash Does Not Match");
		} catch (java.security.GeneralSecurityException e) {
			throw new Fail(RESPONSE_ERROR, e.toString());
		}
	}

	private Map<String, Object> dispatch(String method, Object p, Headers h, Map<String, String> form) {
		if (method.equals("InitRenbedor")) {
			return init(map(p), h);
		} else if (method.equals("UpdateDatabase") || method.equals("UpdateProfileData")) {
			return writes(list(p), h);
		} else if (method.equals("GetData")) {
			return getData(map(p), h);
		} else if (method.equals("GetDeletedList")) {
			return deletedList(map(p));
		} else if (method.equals("RegisterUser")) {
			return registerUser(map(map(p).get("DbGetParameters")), h);
		} else if (method.equals("LoginUser")) {
			return loginUser(map(map(p).get("DbGetParameters")), h);
		} else if (method.equals("LogoutUser")) {
			return logoutUser(map(map(p).get("DbGetParameters")), h);
		} else if (method.equals("ChangeUserName")) {
			return changeUserName(map(p), h);
		} else if (method.equals("ChangeUserPassword")) {
			return changeUserPassword(map(p), h);
		} else if (method.equals("ForgotPassword")) {
			return forgotPassword(map(p));
		} else if (method.equals("UpdateDevice")) {
			Map<String, Object> params = new LinkedHashMap<>(map(p));
			Map<String, Object> device = bindDevice(h, null, userIdOr(params.remove("_id"), h));
			device.putAll(params);
			return new LinkedHashMap<>();
		} else if (method.equals("LoginUserFacebook")) {
			return loginFacebook(map(map(p).get("DbGetParameters")), h);
		} else if (method.equals("FindFriendsFacebook")) {
			return facebookFriends(map(p));
		} else if (method.equals("DoIapAction")) {
			return iapActions(list(p), form.get("IapActionData"), h);
		} else if (method.equals("GetStore")) {
			return store(h.getFirst("UserID"));
		} else if (method.equals("GetPromotion")) {
			Map<String, Object> data = single("Promotion", wireAll(activePromotions(), null));
			data.put("PromotionIdList", idList(activePromotions()));
			return data;
		} else if (method.equals("GetInventory")) {
			String uid = requireUser(userIdOr(map(map(p).get("DbGetParameters")).get("_id"), h)).get("_id").toString();
			return inventoryData(uid, new LinkedHashMap<>());
		} else if (method.equals("GetTPAction")) {
			return thirdPartyActions(userIdOr(map(map(p).get("DbGetParameters")).get("TPActionUser"), h));
		} else if (method.equals("GetAmazonCredentials")) {
			Map<String, Object> data = new LinkedHashMap<>();
			// Keys issued here stay valid until the server stops, while AWS temporary credentials
			// of this form (an ASIA access key with a session token) expire.
			String accessKey = "ASIA" + randomHex(8).toUpperCase();
			awsKeys.add(accessKey);
			data.put("AccessKeyId", accessKey);
			data.put("SecretAccessKey", randomHex(20));
			data.put("SessionToken", randomHex(32));
			return data;
		} else if (method.equals("SendMessage")) {
			return sendPush(map(p));
		} else if (method.equals("UpdateAnalytics")) {
			addAnalytics(list(p), h);
			return new LinkedHashMap<>();
		} else if (method.equals("GetServerTime")) {
			return new LinkedHashMap<>();
		}
		throw new Fail(RESPONSE_ERROR, "Unknown method " + method);
	}

	// ---------------------------------------------------------------- devices and users

	private Map<String, Object> bindDevice(Headers h, Map<String, Object> info, String userId) {
		String deviceId = String.valueOf(h.getFirst("AppDeviceID"));
		Map<String, Object> device = devices.computeIfAbsent(deviceId, k -> new LinkedHashMap<>());
		if (info != null) {
			device.putAll(info);
		}
		device.put("DeviceUser", userId);
		return device;
	}

	private String userIdOr(Object id, Headers h) {
		String s = str(id);
		return s == null || s.length() == 0 ? h.getFirst("UserID") : s;
	}

	private Map<String, Object> requireUser(String id) {
		Map<String, Object> u = id == null ? null : coll("User").get(id);
		failIf(u == null, USER_NOT_EXIST, "App User Not Exist");
		return u;
	}

	private Map<String, Object> findUser(String field, String value) {
		for (Map<String, Object> u : coll("User").values()) {
			if (value != null && value.equalsIgnoreCase(str(u.get(field)))) {
				return u;
			}
		}
		return null;
	}

	private static boolean flag(Object v) {
		return Boolean.TRUE.equals(v) || v instanceof Number && ((Number) v).intValue() != 0;
	}

	private Map<String, Object> newUser(Map<String, Object> fields) {
		Map<String, Object> u = new LinkedHashMap<>();
		String id = newId();
		u.put("_id", id);
		u.put("UT", now());
		u.put("AT", 1L);
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			if (!USER_PROTECTED.contains(e.getKey())) {
				u.put(e.getKey(), e.getValue());
			}
		}
		String name;
		do {
			name = "Guest" + (10000 + random.nextInt(90000));
		} while (findUser("UserName", name) != null);
		u.put("UserName", name);
		u.put("UserIsRegistered", false);
		u.put("UserIsRegisteredFacebook", false);
		u.put("UserFacebookID", "");
		u.put("UserMainCurrencyBalance", number(num(newUserDefaults.get("UserMainCurrencyBalance"))));
		u.put("UserSecondaryCurrencyBalance", number(num(newUserDefaults.get("UserSecondaryCurrencyBalance"))));
		u.put("UserRegisterDate", date(now()));
		u.put("UserLastLogin", date(now()));
		coll("User").put(id, u);
		return u;
	}

	private Map<String, Object> userReply(Map<String, Object> u) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("User", wire(u, null));
		data.put("ProfileData", copy(profile(str(u.get("_id")))));
		return data;
	}

	private Map<String, Object> profile(String userId) {
		Map<String, Object> pd = profiles.get(userId);
		if (pd == null) {
			pd = new LinkedHashMap<>();
			pd.put("ProfileDataSpendProfile", 1L);
			pd.put("ProfileDataUseProfile", 1L);
			for (String k : new String[] { "UseMax", "UseCount", "UseTotal", "SpendTotal", "SpendAvg", "UseAvg",
					"SpendCount", "SpendMax", "Age", "Gender", "TZ", "VGBuyCounter" }) {
				pd.put("ProfileData" + k, 0L);
			}
			pd.put("ProfileDataLevel", "");
			pd.put("ProfileDataCountry", "");
			pd.put("ProfileDataJson", new LinkedHashMap<>());
			pd.put("ProfileDataLastUsedVG", "");
			pd.put("ProfileDataLastPurchasedVG", "");
			pd.put("ProfileDataLastPurchasedVC", "");
			pd.put("ProfileDataNotEnoughBalance", false);
			pd.put("ProfileDataLastUpdate", now());
			profiles.put(userId, pd);
		}
		return pd;
	}

	/** INIT_RENBEDOR: the user from UserID, else the device's, else a new one; with the store. */
	private Map<String, Object> init(Map<String, Object> p, Headers h) {
		Map<String, Object> gp = map(p.get("DbGetParameters"));
		Map<String, Object> fields = map(gp.get("User"));
		Map<String, Object> u = coll("User").get(h.getFirst("UserID"));
		Map<String, Object> device = devices.get(String.valueOf(h.getFirst("AppDeviceID")));
		if (u == null && device != null) {
			u = coll("User").get(str(device.get("DeviceUser")));
		}
		if (u == null) {
			u = newUser(fields);
		}
		if (fields.containsKey("UserAppVersion")) {
			u.put("UserAppVersion", fields.get("UserAppVersion"));
		}
		u.put("UserLastLogin", date(now()));
		u.put("UT", now());
		String uid = str(u.get("_id"));
		bindDevice(h, gp.containsKey("Device") ? map(gp.get("Device")) : null, uid);
		addAnalytics(list(gp.get("AnActionList")), h);
		Map<String, Object> data = userReply(u);
		data.putAll(store(uid));
		data.put("ProfileSettings", wireAll(coll("ProfileSettings").values(), null));
		inventoryData(uid, data);
		return data;
	}

	private Map<String, Object> registerUser(Map<String, Object> gp, Headers h) {
		String uid = userIdOr(gp.get("_id"), h);
		Map<String, Object> u = requireUser(uid);
		failIf(flag(u.get("UserIsRegistered")), USER_ALREADY_REGISTERED, "App User Is Already Registered");
		String name = str(gp.get("UserName"));
		String password = str(gp.get("UserPassword"));
		failIf(name == null || name.trim().length() == 0, USER_NAME_NOT_VALID, "App User Name Not Valid");
		failIf(password == null || password.length() == 0, PASSWORD_NOT_VALID, "App User Password Not Valid");
		Map<String, Object> other = findUser("UserName", name);
		failIf(other != null && other != u, USER_NAME_EXIST, "App User Name Exist");
		for (Map.Entry<String, Object> e : gp.entrySet()) {
			if (!USER_PROTECTED.contains(e.getKey())) {
				u.put(e.getKey(), e.getValue());
			}
		}
		u.put("UserName", name);
		u.put("UserPassword", password);
		u.put("UserIsRegistered", true);
		u.put("UserRegisterDate", date(now()));
		u.put("UT", now());
		bindDevice(h, null, uid);
		return userReply(u);
	}

	private Map<String, Object> loginUser(Map<String, Object> gp, Headers h) {
		Map<String, Object> fields = map(gp.get("User"));
		Map<String, Object> u = findUser("UserName", str(fields.get("UserName")));
		failIf(u == null, USER_NOT_EXIST, "App User Not Exist");
		failIf(!flag(u.get("UserIsRegistered")), USER_NOT_REGISTERED, "App User Not Registered");
		failIf(!String.valueOf(u.get("UserPassword")).equals(str(fields.get("UserPassword"))), PASSWORD_DOES_NOT_MATCH,
				"App User Password Does Not Match");
		if (fields.containsKey("UserAppVersion")) {
			u.put("UserAppVersion", fields.get("UserAppVersion"));
		}
		u.put("UserLastLogin", date(now()));
		u.put("UT", now());
		bindDevice(h, gp.containsKey("Device") ? map(gp.get("Device")) : null, str(u.get("_id")));
		return userReply(u);
	}

	private Map<String, Object> logoutUser(Map<String, Object> gp, Headers h) {
		Map<String, Object> u = requireUser(userIdOr(gp.get("_id"), h));
		failIf(!flag(u.get("UserIsRegistered")) && !flag(u.get("UserIsRegisteredFacebook")), USER_NOT_REGISTERED,
				"App User Not Registered");
		Map<String, Object> guest = newUser(map(gp.get("User")));
		bindDevice(h, gp.containsKey("Device") ? map(gp.get("Device")) : null, str(guest.get("_id")));
		return userReply(guest);
	}

	private Map<String, Object> changeUserName(Map<String, Object> p, Headers h) {
		Map<String, Object> u = requireUser(userIdOr(p.get("_id"), h));
		if (p.containsKey("UserPassword") && u.containsKey("UserPassword")
				&& !String.valueOf(u.get("UserPassword")).equals(str(p.get("UserPassword")))) {
			throw new Fail(PASSWORD_DOES_NOT_MATCH, "App User Password Does Not Match");
		}
		String name = str(p.get("NewUserName"));
		failIf(name == null || name.trim().length() == 0, USER_NAME_NOT_VALID, "App User Name Not Valid");
		Map<String, Object> other = findUser("UserName", name);
		failIf(other != null && other != u, USER_NAME_EXIST, "App User Name Exist");
		u.put("UserName", name);
		u.put("UT", now());
		return single("UserName", name);
	}

	private Map<String, Object> changeUserPassword(Map<String, Object> p, Headers h) {
		Map<String, Object> u = requireUser(userIdOr(p.get("_id"), h));
		failIf(!flag(u.get("UserIsRegistered")), USER_NOT_REGISTERED, "App User Not Registered");
		failIf(!String.valueOf(u.get("UserPassword")).equals(str(p.get("UserPassword"))), PASSWORD_DOES_NOT_MATCH,
				"App User Password Does Not Match");
		String password = str(p.get("NewUserPassword"));
		failIf(password == null || password.length() == 0, PASSWORD_NOT_VALID, "App User Password Not Valid");
		u.put("UserPassword", password);
		u.put("UT", now());
		return new LinkedHashMap<>();
	}

	/** No mail can be sent: succeeds when a user matches every given field (e.g. UserName). */
	private Map<String, Object> forgotPassword(Map<String, Object> p) {
		Map<String, Object> criteria = new LinkedHashMap<>(p);
		criteria.remove("_id");
		failIf(criteria.isEmpty(), USER_NAME_NOT_VALID, "App User Name Not Valid");
		for (Map<String, Object> u : coll("User").values()) {
			boolean all = true;
			for (Map.Entry<String, Object> c : criteria.entrySet()) {
				all &= String.valueOf(c.getValue()).equalsIgnoreCase(String.valueOf(u.get(c.getKey())));
			}
			if (all) {
				return new LinkedHashMap<>();
			}
		}
		throw new Fail(USER_NOT_EXIST, "App User Not Exist");
	}

	private Map<String, Object> facebookUser(Object token) {
		Map<String, Object> fb = facebookUsers.get(str(token));
		failIf(fb == null, FACEBOOK_TOKEN_EXPIRED, "Facebook Token Expired");
		return fb;
	}

	/** The token stands for a Facebook account (FacebookUsers); that account's user, else the guest caller, else a new user. */
	private Map<String, Object> loginFacebook(Map<String, Object> gp, Headers h) {
		Map<String, Object> fields = map(gp.get("User"));
		Map<String, Object> fb = facebookUser(fields.get("FacebookAccessToken"));
		String fbId = str(fb.get("FacebookID"));
		Map<String, Object> u = findUser("UserFacebookID", fbId);
		if (u == null) {
			u = coll("User").get(userIdOr(fields.get("_id"), h));
			if (u == null || flag(u.get("UserIsRegistered")) || flag(u.get("UserIsRegisteredFacebook"))) {
				u = newUser(new LinkedHashMap<>());
			}
			u.put("UserFacebookID", fbId);
			u.put("UserIsRegisteredFacebook", true);
		}
		u.put("UserLastLogin", date(now()));
		u.put("UT", now());
		bindDevice(h, gp.containsKey("Device") ? map(gp.get("Device")) : null, str(u.get("_id")));
		return userReply(u);
	}

	private Map<String, Object> facebookFriends(Map<String, Object> p) {
		Map<String, Object> fb = facebookUser(p.get("FacebookAccessToken"));
		List<Object> friends = new ArrayList<>();
		for (Object friendId : list(fb.get("Friends"))) {
			Map<String, Object> item = new LinkedHashMap<>();
			Map<String, Object> known = new LinkedHashMap<>();
			for (Map<String, Object> other : facebookUsers.values()) {
				if (String.valueOf(friendId).equals(str(other.get("FacebookID")))) {
					known = other;
				}
			}
			item.put("FacebookName", known.get("FacebookName") == null ? "" : known.get("FacebookName"));
			item.put("FacebookID", String.valueOf(friendId));
			item.put("FacebookPicture", known.get("FacebookPicture") == null ? "" : known.get("FacebookPicture"));
			Map<String, Object> u = findUser("UserFacebookID", String.valueOf(friendId));
			if (u != null) {
				item.put("User", wire(u, null));
			}
			friends.add(item);
		}
		return single("FacebookFriends", friends);
	}

	// ---------------------------------------------------------------- objects

	private Map<String, Map<String, Object>> coll(String className) {
		return collections.computeIfAbsent(className, k -> new LinkedHashMap<>());
	}

	/** UpdateDatabase, UpdateProfileData: one ActionResp per record, in order. */
	private Map<String, Object> writes(List<Object> records, Headers h) {
		List<Object> responses = new ArrayList<>();
		for (Object o : records) {
			Map<String, Object> rec = map(o);
			try {
				responses.add(actionResp(rec.get("DbActionID"), SUCCESSFUL, "Successful",
						write(str(rec.get("DbActionClassName")), (int) num(rec.get("DbActionKind")),
						new LinkedHashMap<>(map(rec.get("DbActionParameters"))), h)));
			} catch (Fail f) {
				responses.add(actionResp(rec.get("DbActionID"), f.code, f.getMessage(), new LinkedHashMap<>()));
			}
		}
		return single("ActionResp", responses);
	}

	/** One ActionResp entry; the id echoes DbActionID or IapActionID as a number. */
	private static Map<String, Object> actionResp(Object id, int code, String message, Map<String, Object> data) {
		Map<String, Object> resp = single("ActionRespID", (long) num(id));
		resp.put("ActionRespType", (long) code);
		resp.put("ActionRespMsg", message);
		resp.put("ActionRespData", data);
		return resp;
	}

	/** One write: kind 1 add, 2 update ($set of the fields plus $inc), 3 delete; returns the object as sent back. */
	private Map<String, Object> write(String cls, int kind, Map<String, Object> params, Headers h) {
		failIf(cls == null, RESPONSE_ERROR, "Missing DbActionClassName");
		String id = str(LiBackendQuery.plain(params.remove("_id")));
		Map<String, Object> inc = map(params.remove("$inc"));
		params.remove("DbActionIsRegular");
		params.remove("UT");
		params.remove("AT");
		params.remove(cls + "ID");
		if (cls.equals("User")) {
			failIf(kind != 2, ACCESS_DENIED, "Users are added and removed through the user methods");
			Map<String, Object> u = requireUser(id == null ? h.getFirst("UserID") : id);
			for (String key : USER_PROTECTED) {
				params.remove(key);
				inc.remove(key);
			}
			apply(u, params, inc);
			return wire(u, null);
		}
		if (cls.equals("ProfileData")) {
			String uid = requireUser(coll("User").containsKey(id) ? id : h.getFirst("UserID")).get("_id").toString();
			Map<String, Object> pd = profile(uid);
			for (String key : new String[] { "ProfileDataTZ", "ProfileDataSpendAvg", "ProfileDataUseAvg" }) {
				if (params.get(key) instanceof String) {
					params.put(key, number(num(params.get(key))));
				}
			}
			params.remove("ProfileDataID");
			apply(pd, params, inc);
			pd.put("ProfileDataLastUpdate", now());
			Map<String, Object> out = copy(pd);
			out.put("_id", single("$oid", uid));
			return out;
		}
		Map<String, Map<String, Object>> c = coll(cls);
		Map<String, Object> obj;
		if (kind == 1) {
			obj = new LinkedHashMap<>();
			obj.put("_id", newId());
			obj.put("AT", 1L);
			c.put((String) obj.get("_id"), obj);
		} else if (kind == 2 || kind == 3) {
			obj = id == null ? null : c.get(id);
			failIf(obj == null, NO_DATA, "No object " + cls + " " + id);
			if (kind == 3) {
				c.remove(id);
				Map<String, Object> tomb = new LinkedHashMap<>();
				tomb.put("Class", cls);
				tomb.put("UT", now());
				tomb.put("Object", obj);
				tombstones.add(tomb);
				return single("_id", single("$oid", id));
			}
		} else {
			throw new Fail(RESPONSE_ERROR, "Unknown DbActionKind " + kind);
		}
		apply(obj, params, inc);
		return wire(obj, null);
	}

	@SuppressWarnings("unchecked")
	private void apply(Map<String, Object> obj, Map<String, Object> set, Map<String, Object> inc) {
		obj.putAll(set);
		for (Map.Entry<String, Object> e : inc.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Map) {
				v = ((Map<String, Object>) v).get("$inc");
			}
			obj.put(e.getKey(), number(num(obj.get(e.getKey())) + num(v)));
		}
		obj.put("UT", now());
	}

	private Map<String, Object> getData(Map<String, Object> p, Headers h) {
		String cls = str(p.get("DbGetClassName"));
		failIf(cls == null, RESPONSE_ERROR, "Missing DbGetClassName");
		Map<String, Object> params = p.containsKey("DbGetParameters") ? map(p.get("DbGetParameters")) : null;
		List<Map<String, Object>> all = new ArrayList<>(coll(cls).values());
		List<Map<String, Object>> found = LiBackendQuery.run(all, params);
		List<Map<String, Object>> matching = found;
		if (params != null && params.containsKey("PG")) {
			Map<String, Object> unpaged = new LinkedHashMap<>(params);
			unpaged.remove("PG");
			unpaged.remove("RC");
			matching = LiBackendQuery.run(all, unpaged);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put(cls, wireAll(found, h.getFirst("UserID")));
		data.put(cls + "IdList", idList(matching));
		for (Map.Entry<String, Object> fk : map(p.get("DbFKList")).entrySet()) {
			Map<String, Map<String, Object>> parents = coll(String.valueOf(fk.getValue()));
			List<Map<String, Object>> linked = new ArrayList<>();
			for (Map<String, Object> obj : found) {
				Map<String, Object> parent = parents.get(str(LiBackendQuery.plain(obj.get(fk.getKey()))));
				if (parent != null && !linked.contains(parent)) {
					linked.add(parent);
				}
			}
			if (!linked.isEmpty()) {
				data.put(fk.getKey(), wireAll(linked, h.getFirst("UserID")));
			}
		}
		return data;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> deletedList(Map<String, Object> p) {
		String cls = str(p.get("DbGetClassName"));
		Object since = LiBackendQuery.plain(p.get("DbGetLastUpdate"));
		List<Map<String, Object>> gone = new ArrayList<>();
		for (Map<String, Object> tomb : tombstones) {
			if (tomb.get("Class").equals(cls) && (!(since instanceof Number) || num(tomb.get("UT")) >= num(since))) {
				gone.add((Map<String, Object>) tomb.get("Object"));
			}
		}
		return single(cls + "IdList", idList(LiBackendQuery.run(gone,
				p.containsKey("DbGetParameters") ? map(p.get("DbGetParameters")) : null)));
	}

	// ---------------------------------------------------------------- store, inventory, IAP

	private List<Map<String, Object>> activePromotions() {
		List<Map<String, Object>> active = new ArrayList<>();
		long now = now();
		for (Map<String, Object> promo : coll("Promotion").values()) {
			Object start = LiBackendQuery.plain(promo.get("PromotionStartTime"));
			Object end = LiBackendQuery.plain(promo.get("PromotionEndTime"));
			if ((!(start instanceof Number) || num(start) <= now) && (!(end instanceof Number) || num(end) >= now)) {
				active.add(promo);
			}
		}
		return active;
	}

	private Map<String, Object> store(String userId) {
		Map<String, Object> data = new LinkedHashMap<>();
		for (String cls : new String[] { "VirtualGoodCategory", "VirtualGood", "VirtualCurrency" }) {
			data.put(cls + "IdList", idList(coll(cls).values()));
		}
		data.put("PromotionIdList", idList(activePromotions()));
		for (String cls : new String[] { "VirtualGoodCategory", "VirtualGood", "VirtualCurrency" }) {
			data.put(cls, wireAll(coll(cls).values(), userId));
		}
		data.put("Promotion", wireAll(activePromotions(), userId));
		return data;
	}

	private long inventoryOf(String userId, String goodId) {
		Map<String, Object> inv = inventories.get(userId);
		return inv == null ? 0 : (long) num(inv.get(goodId));
	}

	/** Inventory rows for every good (0 for none), the balances and the promotion history. */
	private Map<String, Object> inventoryData(String userId, Map<String, Object> data) {
		Map<String, Object> u = requireUser(userId);
		List<Object> rows = new ArrayList<>();
		for (String goodId : coll("VirtualGood").keySet()) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("InventoryVirtualGood", goodId);
			row.put("InventoryQuantity", inventoryOf(userId, goodId));
			rows.add(row);
		}
		data.put("Inventory", rows);
		Map<String, Object> balance = new LinkedHashMap<>();
		balance.put("UserMainCurrencyBalance", (long) num(u.get("UserMainCurrencyBalance")));
		balance.put("UserSecondaryCurrencyBalance", (long) num(u.get("UserSecondaryCurrencyBalance")));
		data.put("Balance", new ArrayList<>(Arrays.asList(balance)));
		data.put("PromoHistory", promoHistory(userId));
		return data;
	}

	/** {promotionId: {variant: {Used, View, Eligible}}} summed from the user's promotion analytics (kind 1). */
	private Map<String, Object> promoHistory(String userId) {
		Map<String, Object> history = new LinkedHashMap<>();
		for (Map<String, Object> a : analytics) {
			Map<String, Object> params = map(a.get("AnActionParameters"));
			if (num(a.get("AnActionKind")) != 1 || !String.valueOf(userId).equals(a.get("UserID"))
					|| params.get("Identifier") == null) {
				continue;
			}
			Map<String, Object> promo = map(history.get(str(a.get("AnActionID"))));
			Map<String, Object> variant = map(promo.get(str(params.get("Identifier"))));
			for (String k : new String[] { "Used", "View", "Eligible" }) {
				variant.put(k, number(num(variant.get(k)) + num(params.get(k))));
			}
			promo.put(str(params.get("Identifier")), variant);
			history.put(str(a.get("AnActionID")), promo);
		}
		return history;
	}

	private Map<String, Object> thirdPartyActions(String userId) {
		requireUser(userId);
		List<Map<String, Object>> pending = new ArrayList<>();
		for (Map<String, Object> tp : tpActions) {
			if (userId.equals(str(tp.get("TPActionUser"))) && !flag(tp.get("TPActionDelivered"))) {
				tp.put("TPActionDelivered", true);
				pending.add(tp);
			}
		}
		return single("TPAction", wireAll(pending, null));
	}

	private Map<String, Object> iapActions(List<Object> actions, String signedData, Headers h) {
		List<Object> responses = new ArrayList<>();
		for (Object o : actions) {
			Map<String, Object> action = map(o);
			try {
				iapAction(action, signedData, h);
				responses.add(actionResp(action.get("IapActionID"), SUCCESSFUL, "Successful", new LinkedHashMap<>()));
			} catch (Fail f) {
				responses.add(actionResp(action.get("IapActionID"), f.code, f.getMessage(), new LinkedHashMap<>()));
			}
		}
		return single("ActionResp", responses);
	}

	/** Applies one in-app action to the user's balances and inventory; checks everything before changing anything. */
	private void iapAction(Map<String, Object> a, String signedData, Headers h) {
		String uid = userIdOr(a.get("IapActionUser"), h);
		Map<String, Object> u = requireUser(uid);
		String receipt = str(a.get("IapActionReceipt"));
		if (receipt != null && receipts.contains(receipt)) {
			return; // the same action sent again: already applied
		}
		int kindIndex = (int) num(a.get("IapActionKind"));
		failIf(kindIndex < 0 || kindIndex >= IAPKind.values().length, PARAMETERS_NOT_VALID,
				"Unknown IapActionKind " + kindIndex);
		IAPKind kind = IAPKind.values()[kindIndex];
		long quantity = (long) num(a.get("IapActionQuantity"));
		long credit = (long) num(a.get("IapActionCredit"));
		String tpId = str(a.get("IapActionTPAction"));
		Map<String, Object> tp = null;
		if (tpId != null && tpId.length() > 0) {
			for (Map<String, Object> t : tpActions) {
				if (tpId.equals(t.get("_id")) && uid.equals(str(t.get("TPActionUser")))) {
					tp = t;
				}
			}
			failIf(tp == null, PARAMETERS_NOT_VALID, "Unknown third-party action " + tpId);
			if (flag(tp.get("TPActionConsumed"))) {
				return;
			}
		}
		String balanceField = null;
		String order = null;
		long balanceDelta = 0;
		Map<String, Object> good = null;
		long goodDelta = 0;
		if (kind == IAPKind.AppStorePurchase || kind == IAPKind.AppStoreGive || kind == IAPKind.AppStoreConsume) {
			Map<String, Object> currency = null;
			if (kind == IAPKind.AppStorePurchase) {
				currency = coll("VirtualCurrency").get(str(a.get("IapActionVirtualCurrency")));
				failIf(currency == null, STORE_ITEM_NOT_VALID, "App Store Item Not Valid");
				order = verifyPurchase(signedData, receipt, str(currency.get("VirtualCurrencyGoogleIdentifier")));
				credit = (long) num(currency.get("VirtualCurrencyCredit"));
			}
			balanceField = balanceField(currency == null ? a.get("IapActionCurrencyKind") : currency.get("VirtualCurrencyKind"));
			balanceDelta = kind == IAPKind.AppStoreConsume ? -credit : credit;
		} else {
			good = coll("VirtualGood").get(str(a.get("IapActionVirtualGood")));
			failIf(good == null, PRODUCT_NOT_VALID, "App Product Not Valid");
			if (kind == IAPKind.ProductConsume) {
				goodDelta = -(long) num(a.get("IapActionRelatedVirtualGoodQuantity"));
				if (goodDelta == 0) {
					goodDelta = -unitQuantity(good) * quantity;
				}
			} else {
				if (kind == IAPKind.ProductPurchaseFromGoogle) {
					order = verifyPurchase(signedData, receipt, str(good.get("VirtualGoodGoogleIdentifier")));
					quantity = 1;
				}
				Map<String, Object> related = coll("VirtualGood").get(str(good.get("VirtualGoodRelatedVirtualGood")));
				goodDelta = related == null ? unitQuantity(good) * quantity : unitQuantity(good) * unitQuantity(related) * quantity;
				good = related == null ? good : related;
				long max = (long) num(good.get("VirtualGoodMaxForUser"));
				failIf(max > 0 && inventoryOf(uid, str(good.get("_id"))) + goodDelta > max, PARAMETERS_NOT_VALID,
						"More than the maximum for a user");
				if (kind == IAPKind.ProductPurchase) {
					balanceField = balanceField(a.get("IapActionCurrencyKind"));
					balanceDelta = -credit * quantity;
				}
			}
			failIf(quantity <= 0 || goodDelta == 0, PARAMETERS_NOT_VALID, "Quantity must be positive");
			failIf(inventoryOf(uid, str(good.get("_id"))) + goodDelta < 0, INVENTORY_NOT_ENOUGH,
					"App Inventory Is Not Enough");
		}
		failIf(balanceField != null && num(u.get(balanceField)) + balanceDelta < 0, PARAMETERS_NOT_VALID,
				"Balance does not cover the action");
		if (balanceField != null) {
			u.put(balanceField, number(num(u.get(balanceField)) + balanceDelta));
			u.put("UT", now());
		}
		if (good != null) {
			String goodId = str(good.get("_id"));
			long count = inventoryOf(uid, goodId) + goodDelta;
			inventories.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put(goodId, count);
		}
		if (tp != null) {
			tp.put("TPActionConsumed", true);
		}
		if (order != null) {
			googleOrders.add(order);
		}
		if (receipt != null && receipt.length() > 0) {
			receipts.add(receipt);
		}
	}

	private static long unitQuantity(Map<String, Object> good) {
		long q = (long) num(good.get("VirtualGoodQuantity"));
		return q <= 0 ? 1 : q;
	}

	private static String balanceField(Object currencyKind) {
		int index = (int) num(currencyKind);
		LiCurrency currency = index >= 0 && index < LiCurrency.values().length ? LiCurrency.values()[index] : null;
		if (currency == LiCurrency.MainCurrency) {
			return "UserMainCurrencyBalance";
		}
		if (currency == LiCurrency.SencondaryCurrency) {
			return "UserSecondaryCurrencyBalance";
		}
		throw new Fail(PARAMETERS_NOT_VALID, "Currency kind " + index + " has no balance");
	}

	/**
	 * A Google Play purchase: the signed data must verify (SHA1withRSA) against the app's Google public key and
	 * name the product; returns its order id, which must not have been used before.
	 */
	private String verifyPurchase(String signedData, String signature, String sku) {
		failIf(googlePublicKey.length() == 0 || signedData == null || signedData.length() == 0 || signature == null
				|| signature.length() == 0, RECEIPT_NOT_VALID, "App Transaction Receipt Not Valid");
		Map<String, Object> purchase;
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(googlePublicKey))));
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			failIf(!verifier.verify(Base64.getDecoder().decode(signature)), RECEIPT_NOT_VALID,
					"App Transaction Receipt Not Valid");
			purchase = map(LiBackendJson.parse(signedData));
		} catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
			throw new Fail(RECEIPT_NOT_VALID, "App Transaction Receipt Not Valid");
		}
		failIf(sku != null && sku.length() > 0 && !sku.equals(str(purchase.get("productId"))), RECEIPT_NOT_VALID,
				"Receipt is for another product");
		String order = str(purchase.get("orderId") != null ? purchase.get("orderId") : purchase.get("purchaseToken"));
		failIf(order != null && googleOrders.contains(order), RECEIPT_EXISTS, "App Transaction Receipt Exists");
		return order;
	}

	// ---------------------------------------------------------------- push and analytics

	private Map<String, Object> sendPush(Map<String, Object> p) {
		failIf(!String.valueOf(appId).equals(str(p.get("MsgApp"))), ACCESS_DENIED, "Unknown application");
		List<Object> tokens = new ArrayList<>();
		for (Object recipient : list(p.get("MsgUsers"))) {
			String uid = str(recipient);
			requireUser(uid);
			for (Map<String, Object> device : devices.values()) {
				if (uid.equals(device.get("DeviceUser")) && device.get("DeviceToken") != null) {
					tokens.add(device.get("DeviceToken"));
				}
			}
		}
		Map<String, Object> message = copy(p);
		message.put("MsgServerTime", now());
		message.put("MsgTokens", tokens);
		// The message is only kept for getPushMessages, together with its recipients' device
		// tokens; nothing is sent to any push service or device.
		pushMessages.add(message);
		return new LinkedHashMap<>();
	}

	private void addAnalytics(List<Object> records, Headers h) {
		for (Object o : records) {
			Map<String, Object> record = copy(map(o));
			record.put("UserID", h.getFirst("UserID"));
			record.put("AppDeviceID", h.getFirst("AppDeviceID"));
			record.put("ServerTime", now());
			analytics.add(record);
		}
	}

	// ---------------------------------------------------------------- test hooks

	public synchronized List<Map<String, Object>> getObjects(String className) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> obj : coll(className).values()) {
			out.add(copy(obj));
		}
		return out;
	}

	/** The stored object (plain "_id", "UT" in ms; users include the MD5 password), or null. */
	public synchronized Map<String, Object> getObject(String className, String id) {
		Map<String, Object> obj = coll(className).get(id);
		return obj == null ? null : copy(obj);
	}

	public synchronized Map<String, Object> findUserByName(String userName) {
		Map<String, Object> u = findUser("UserName", userName);
		return u == null ? null : copy(u);
	}

	public synchronized Map<String, Object> getDevice(String deviceId) {
		Map<String, Object> device = devices.get(deviceId);
		return device == null ? null : copy(device);
	}

	public synchronized long getInventory(String userId, String virtualGoodId) {
		return inventoryOf(userId, virtualGoodId);
	}

	public synchronized Map<String, Object> getProfileData(String userId) {
		return copy(profile(userId));
	}

	public synchronized List<Map<String, Object>> getAnalytics() {
		return copyList(analytics);
	}

	public synchronized List<Map<String, Object>> getPushMessages() {
		return copyList(pushMessages);
	}

	/** Method names of every request received, in order (e.g. "InitRenbedor", "GetStore"). */
	public synchronized List<String> getRequestLog() {
		return new ArrayList<>(requestLog);
	}

	/** How many GET requests asked for the path ("files/<name>"), found or not. */
	public synchronized int getFileHits(String path) {
		return fileHits.getOrDefault(path, 0);
	}

	/** A file put to the bucket ("appsmaterials/<APPID>/<name>") or preloaded ("files/<name>"), or null. */
	public synchronized byte[] getFile(String path) {
		return files.get(path.startsWith("/") ? path.substring(1) : path);
	}

	/** Base64 X.509 RSA key that Google Play purchases must verify against (none: every purchase is refused). */
	public synchronized void setGooglePublicKey(String base64Key) {
		googlePublicKey = base64Key == null ? "" : base64Key;
	}

	public synchronized void addFacebookUser(String token, String facebookId, String name, List<String> friendIds) {
		Map<String, Object> fb = new LinkedHashMap<>();
		fb.put("Token", token);
		fb.put("FacebookID", facebookId);
		fb.put("FacebookName", name);
		fb.put("Friends", new ArrayList<>(friendIds));
		facebookUsers.put(token, fb);
	}

	/** A pending reward (kind 1 currency, 2 good) for GET_THIRD_PARTY_ACTION; returns its id. */
	public synchronized String addThirdPartyAction(String userId, int kind, int currencyKind, int quantity,
			String virtualGoodId, String promotionId) {
		Map<String, Object> tp = new LinkedHashMap<>();
		tp.put("_id", newId());
		tp.put("TPActionUser", userId);
		tp.put("TPActionKind", (long) kind);
		tp.put("TPActionCurrencyKind", (long) currencyKind);
		tp.put("TPActionQuantity", (long) quantity);
		tp.put("TPActionVirtualGood", virtualGoodId == null ? "" : virtualGoodId);
		tp.put("TPActionPromotion", promotionId == null ? "" : promotionId);
		tpActions.add(tp);
		return (String) tp.get("_id");
	}

	// ---------------------------------------------------------------- helpers

	private synchronized long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime);
		return lastTime;
	}

	private synchronized String newId() {
		return String.format("%08x%016x", idPrefix, ++idCounter);
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	private static void failIf(boolean refused, int code, String message) {
		if (refused) {
			throw new Fail(code, message);
		}
	}

	private static String md5(byte[] bytes) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	private static Map<String, Object> date(long ms) {
		return single("$date", ms);
	}

	private static Map<String, Object> single(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(key, value);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		if (o == null) {
			return new ArrayList<>();
		}
		failIf(!(o instanceof List), RESPONSE_ERROR, "Expected a JSON array");
		return (List<Object>) o;
	}

	private static String str(Object o) {
		o = LiBackendQuery.plain(o);
		return o == null ? null : String.valueOf(o);
	}

	private static double num(Object o) {
		o = LiBackendQuery.plain(o);
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o instanceof Boolean) {
			return ((Boolean) o) ? 1 : 0;
		}
		if (o instanceof String && ((String) o).length() > 0) {
			try {
				return Double.parseDouble((String) o);
			} catch (NumberFormatException e) {
				throw new Fail(RESPONSE_ERROR, "Not a number: " + o);
			}
		}
		return 0;
	}

	/** Integral values stay integers on the wire (the client reads them with getInt). */
	private static Object number(double d) {
		return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) Long.valueOf((long) d) : (Object) Double.valueOf(d);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> copy(Map<String, Object> m) {
		return (Map<String, Object>) LiBackendJson.parse(LiBackendJson.write(m));
	}

	private static List<Map<String, Object>> copyList(List<Map<String, Object>> l) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> m : l) {
			out.add(copy(m));
		}
		return out;
	}

	private static List<Object> idList(Iterable<Map<String, Object>> objects) {
		List<Object> ids = new ArrayList<>();
		for (Map<String, Object> obj : objects) {
			ids.add(single("_id", single("$oid", obj.get("_id"))));
		}
		return ids;
	}

	private List<Object> wireAll(Iterable<Map<String, Object>> objects, String userId) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> obj : objects) {
			out.add(wire(obj, userId));
		}
		return out;
	}

	/**
	 * The object as the client expects it: "_id" {"$oid"}, "UT" {"$date"}, no password or server-only
	 * marks; a virtual good carries the user's count in VirtualGoodUserInventory.
	 */
	private Map<String, Object> wire(Map<String, Object> obj, String userId) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : copy(obj).entrySet()) {
			String key = e.getKey();
			if (key.equals("_id")) {
				out.put(key, single("$oid", e.getValue()));
			} else if (key.equals("UT")) {
				out.put(key, date((long) num(e.getValue())));
			} else if (!key.equals("UserPassword") && !key.equals("TPActionDelivered") && !key.equals("TPActionConsumed")) {
				out.put(key, e.getValue());
			}
		}
		if (userId != null && obj.containsKey("VirtualGoodQuantity")) {
			out.put("VirtualGoodUserInventory", inventoryOf(userId, str(obj.get("_id"))));
		}
		return out;
	}
}
