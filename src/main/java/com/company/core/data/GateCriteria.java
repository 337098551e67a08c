/*
 * Describes one HTTP request as a mutable, chainable object: a base or full URL, path, query
 * params, headers, method, body with its format, timeouts, auth flags and throttling hints.
 * Setters return this, so a request is built in one expression, e.g.
 * GateCriteria.build(url).setPath(p).setParam(k, v). getUri() assembles the final address from
 * url, path and params unless the URL is marked full. clone() gives each copy its own header and
 * param maps, and equality looks only at grant type, resource, path and url. fetchOutcome is
 * volatile because it may be written and read on different threads.
 */
package com.company.core.data;

import com.company.core.util.GraphMailboxThrottle;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.client.HttpClient;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * This class describe header, params, URI for HTTP RequestHandler
 */
public class GateCriteria implements Cloneable
{
	/**
	 * Header names whose values toString() masks; the match is exact and case-sensitive, so
	 * "authorization" would be printed as is.
	 */
	private static final Set<String> MASKED_HEADER_NAMES = Stream.of("Authorization").collect(Collectors.toSet());

	private SessionFactory<?, ?> sessionFactory;

	private GrantType grantType;

	private String resource;

	private String requestId;

	private String path;

	/**
	 * request url
	 */
	private String url;

	/**
	 * Requests default to GET until setHttpMethod is called.
	 */
	private HttpMethod httpMethod = HttpMethod.GET;

	/**
	 * Insertion-ordered maps; getHeaders and getParams hand out these live instances, so edits
	 * through them change the request.
	 */
	private LinkedMultiValueMap<String, String> headers = new LinkedMultiValueMap<>();

	private LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap<>();

	private Object body;

	private BodyFormat bodyFormat;

	private Integer connectTimeout;

	private Integer readTimeout;

	private Integer writeTimeout;

	/**
	 * When true, getUri returns url verbatim and ignores path, params and skipUrlEncode.
	 */
	private boolean fullUrl;

	private boolean upload;

	private HttpClient httpClient;

	/**
	 * Indicate that the current request is the "OAuth" requests to get the token. Caution: you must not set this flag for any other request that's not related to getting the token
	 */
	private boolean oAuthRequest;

	/**
	 * Indicates that the request was already authenticated with a valid token.
	 */
	private boolean preAuthenticated;

	private boolean skipUrlEncode;

	private String description;

	/**
	 * Suppresses not-found warnings; use only when a 404 is an expected outcome.
	 */
	private boolean suppressNotFoundWarning;

	/**
	 * Mailbox this request counts against for per-mailbox throttling. Null = derived elsewhere.
	 */
	private GraphMailboxThrottle.Key mailboxKey;

	/**
	 * Outcome reported for the upstream fetch; see {@link FetchOutcome}. Volatile as it may be set
	 * and read on different threads.
	 */
	private volatile FetchOutcome fetchOutcome;

	/**
	 * When true, the request bypasses the tenant-level throttle.
	 */
	private boolean bypassTenantThrottle;

	/**
	 * When true, the request is not bound to the session-owned client.
	 */
	private boolean bypassSessionOwnedClient;

	protected GateCriteria(final String url, final boolean fullUrl)
	{
		this.url = url;
		this.fullUrl = fullUrl;
	}

	/**
	 * Full-URL mode: the given string is used as the final URI.
	 */
	public static  GateCriteria create(final String url)
	{
		return new GateCriteria(url, true);
	}

	/**
	 * Base-URL mode: getUri appends the path and query params to the given string.
	 */
	public static  GateCriteria build(final String url)
	{
		return new GateCriteria(url, false);
	}

	public SessionFactory<?, ?> getSessionFactory()
	{
		return sessionFactory;
	}

	public GateCriteria setSessionFactory(final SessionFactory<?, ?> sessionFactory)
	{
		this.sessionFactory = sessionFactory;
		return this;
	}

	public boolean isUpload() {
		return upload;
	}

	public GateCriteria setUpload(boolean upload) {
		this.upload = upload;
		return this;
	}

	public boolean isSuppressNotFoundWarning() {
		return suppressNotFoundWarning;
	}

	public GateCriteria setSuppressNotFoundWarning(boolean suppressNotFoundWarning) {
		this.suppressNotFoundWarning = suppressNotFoundWarning;
		return this;
	}

	public HttpClient getHttpClient()
	{
		return httpClient;
	}

	public GateCriteria setHttpClient(final HttpClient httpClient)
	{
		this.httpClient = httpClient;
		return this;
	}

	public GrantType getGrantType()
	{
		return grantType;
	}

	public GateCriteria setGrantType(final GrantType grantType)
	{
		this.grantType = grantType;
		return this;
	}

	public String getResource()
	{
		return resource;
	}

	public GateCriteria setResource(final String resource)
	{
		this.resource = resource;
		return this;
	}

	public String getRequestId()
	{
		return requestId;
	}

	public GateCriteria setRequestId(final String requestId)
	{
		this.requestId = requestId;
		return this;
	}

	public String getParam(String key)
	{
		return params.getFirst(key);
	}

	/**
	 * Parses the first value of the key; an absent key or a non-numeric value makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public Integer getIntParam(String key)
	{
		return Integer.valueOf(getParam(key));
	}

	public MultiValueMap<String, String> getParams()
	{
		return params;
	}

	public GateCriteria setParam(final String key, final Object value)
	{
		// Null values and values whose text StringUtils.isEmpty rejects are dropped; others are
		// appended, so setting "a" to 1 twice yields a=1&a=1.
		if (value != null && !StringUtils.isEmpty(value.toString()))
		{
			this.params.add(key, value.toString());
		}
		return this;
	}

	public String getPath()
	{
		return path;
	}

	public GateCriteria setPath(final String path)
	{
		this.path = path;
		return this;
	}

	public String getUri()
	{
		if (StringUtils.isEmpty(url))
		{
			return null;
		}

		if (fullUrl)
		{
			return url;
		}

		UriComponents uriComponents = UriComponentsBuilder.fromUriString(url).path(getPath()).queryParams(getParams()).build();
		// Skipping encoding is for values that are already encoded; encode() would turn their %
		// into %25, so %20 would become %2520.
		if (!isSkipUrlEncode()) {
			uriComponents = uriComponents.encode();
		}
		return uriComponents.toUriString();
	}

	/**
	 * Switches to full mode for good; path and params are kept but getUri no longer uses them.
	 */
	public GateCriteria setUri(final String url)
	{
		this.fullUrl = true;
		this.url = url;
		return this;
	}

	public boolean isSkipUrlEncode() {
		return skipUrlEncode;
	}

	public GateCriteria setSkipUrlEncode(boolean skipUrlEncode) {
		this.skipUrlEncode = skipUrlEncode;
		return this;
	}

	public HttpMethod getHttpMethod()
	{
		return httpMethod;
	}

	public GateCriteria setHttpMethod(final HttpMethod httpMethod)
	{
		this.httpMethod = httpMethod;
		return this;
	}

	/**
	 * Unchecked cast to the caller's type; a wrong type only fails with ClassCastException where
	 * the result is assigned.
	 */
	public <T> T getBody()
	{
		return (T) body;
	}

	public GateCriteria setBody(final Object body, final BodyFormat bodyFormat)
	{
		this.bodyFormat = bodyFormat;
		this.body = body;
		return this;
	}

	/**
	 * An unset timeout defaults to 3000, and the default is written into the field, so later reads
	 * and clones see 3000 rather than null; the same holds for the read and write timeouts.
	 */
	public int getConnectTimeout()
	{
		if (Objects.isNull(connectTimeout))
		{
			setConnectTimeout(3000);
		}
		return connectTimeout;
	}

	public GateCriteria setConnectTimeout(final Integer connectTimeout)
	{
		this.connectTimeout = connectTimeout;
		return this;
	}

	public int getReadTimeout()
	{
		if (Objects.isNull(readTimeout))
		{
			setReadTimeout(3000);
		}
		return readTimeout;
	}

	public GateCriteria setReadTimeout(final Integer readTimeout)
	{
		this.readTimeout = readTimeout;
		return this;
	}

	public int getWriteTimeout()
	{
		if (Objects.isNull(writeTimeout))
		{
			setWriteTimeout(3000);
		}
		return writeTimeout;
	}

	public GateCriteria setWriteTimeout(final Integer writeTimeout)
	{
		this.writeTimeout = writeTimeout;
		return this;
	}
	
	
	/**
	 * super.clone() copies every field shallowly; only headers and params are deep-copied, so
	 * body, httpClient and sessionFactory stay shared with the original.
	 */
	@Override
	public GateCriteria clone()
	{
		try
		{
			final GateCriteria copy = (GateCriteria) super.clone();
			copy.headers = headers.deepCopy();
			copy.params = params.deepCopy();
			return copy;
		}
		catch (CloneNotSupportedException ex)
		{
			// The class implements Cloneable, so this catch is not reached by super.clone(); the
			// checked exception is wrapped as a runtime CommonException.
			throw CommonException.newBuilder().setCode(ExceptionCode.RUNTIME).setCause(ex).build();
		}
	}

	public MultiValueMap<String, String> getHeaders()
	{
		return headers;
	}

	/**
	 * Replaces every existing value for the key rather than adding to it; calling it with no
	 * values stores an empty list.
	 */
	public GateCriteria setHeader(final String key, final String... values)
	{
		headers.put(key, Stream.of(values).collect(Collectors.toList()));
		return this;
	}

	public boolean isFullUrl()
	{
		return fullUrl;
	}

	/**
	 * Falls back to NONE when no body format was set.
	 */
	public BodyFormat getBodyFormat()
	{
		return CommonUtils.valueOrDefault(bodyFormat, BodyFormat.NONE);
	}

	public GateCriteria setOAuthRequest(final boolean oAuthRequest)
	{
		this.oAuthRequest = oAuthRequest;
		return this;
	}

	public boolean isOAuthRequest()
	{
		return oAuthRequest;
	}

	/**
	 * Indicates the HTTP request was already authenticated with a valid token<br/>
	 */
	public GateCriteria setPreAuthenticated(final boolean preAuthenticated)
	{
		this.preAuthenticated = preAuthenticated;
		return this;
	}

	public boolean isPreAuthenticated()
	{
		return preAuthenticated;
	}

	public GateCriteria setDescription(final String description)
	{
		this.description = description;
		return this;
	}

	public String getDescription()
	{
		return description;
	}

	public GraphMailboxThrottle.Key getMailboxKey() {
		return mailboxKey;
	}

	public GateCriteria setMailboxKey(final GraphMailboxThrottle.Key mailboxKey) {
		this.mailboxKey = mailboxKey;
		return this;
	}

	public boolean isBypassTenantThrottle() {
		return bypassTenantThrottle;
	}

	public GateCriteria setBypassTenantThrottle(final boolean bypassTenantThrottle) {
		this.bypassTenantThrottle = bypassTenantThrottle;
		return this;
	}

	public boolean isBypassSessionOwnedClient() {
		return bypassSessionOwnedClient;
	}

	public GateCriteria setBypassSessionOwnedClient(final boolean bypassSessionOwnedClient) {
		this.bypassSessionOwnedClient = bypassSessionOwnedClient;
		return this;
	}

	private boolean independent;

	public boolean isIndependent() {
		return independent;
	}

	public GateCriteria setIndependent(final boolean independent) {
		this.independent = independent;
		return this;
	}

	/** Upstream fetch outcome. Null = unknown. */
	public FetchOutcome getFetchOutcome() {
		return fetchOutcome;
	}

	public GateCriteria setFetchOutcome(final FetchOutcome fetchOutcome) {
		this.fetchOutcome = fetchOutcome;
		return this;
	}

	@Override
	public String toString()
	{
		// Copies the header map so masking does not touch the request: setValue swaps the value
		// list in the copy only, while the original entry keeps its own list.
		final MultiValueMap<String, String> tmpHeaders = new LinkedMultiValueMap<>(headers);
		tmpHeaders.entrySet().forEach(n -> {
			if (MASKED_HEADER_NAMES.contains(n.getKey()))
			{
				n.setValue(n.getValue().stream().map(StringUtils::mask).collect(Collectors.toList()));
			}
		});
		// Calls getUri(), so the printed URI is built and encoded the same way as the real one;
		// body and timeouts are not printed.
		return "GateCriteria{method=" + httpMethod + ", uri=" + getUri() + ", headers: " + tmpHeaders + ", grantType: " + grantType + ", oAuthRequest: " + oAuthRequest + '}';
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		final GateCriteria that = (GateCriteria) o;
		// Method, headers, params, body and flags are ignored, so a GET and a POST to the same
		// url, path, resource and grant type compare equal.
		return Objects.equals(grantType, that.grantType) && Objects.equals(resource, that.resource) && Objects.equals(path, that.path) && Objects.equals(url, that.url);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same four fields as equals, keeping the two consistent.
		return Objects.hash(grantType, resource, path, url);
	}

}
