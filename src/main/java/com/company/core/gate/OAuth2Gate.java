package com.company.core.gate;

import com.company.core.data.GrantType;

/**
 * T is the token object. authorizationToken gives the header string used by AbstractGate.
 */
public interface OAuth2Gate<T> {

	/**
	 * Get the authorization token
	 *
	 * @param refreshAuthorization
	 *            - if TRUE refresh authorization token, otherwise return cached
	 *            token
	 * @param resource
	 *            - the resource for which the need to get a token
	 * @param grantType
	 *            - the type of authorization
	 * @return authorization token
	 */
	T clientCredentials(boolean refreshAuthorization, String resource, GrantType grantType);

	/**
	 * Get the authorization token
	 *
	 * @param refreshAuthorization
	 *            - if TRUE refresh authorization token, otherwise return cached
	 *            token
	 * @param resource
	 *            - the resource for which the need to get a token
	 * @param grantType
	 *            - the type of authorization
	 * @return authorization token string
	 */
	String authorizationToken(boolean refreshAuthorization, String resource, GrantType grantType);

	/**
	 * Get the authorization token
	 *
	 * @param resource
	 *            - the resource for which the need to get a token
	 * @param grantType
	 *            - the type of authorization
	 * @return authorization token
	 */
	default T get(String resource, GrantType grantType) {
		// Never forces a refresh. Call clientCredentials with true to get a new token.
		return clientCredentials(false, resource, grantType);
	}

	/**
	 * Is user permitted
	 *
	 * @param permissions
	 *            - permissions to check for permitting
	 * @return TRUE if at least one permission is permitted, FALSE otherwise
	 */
	boolean hasPermission(String... permissions);

	/**
	 * Is user permitted
	 *
	 * @param permission
	 *            - permission to check for permitting
	 * @param otherPermissions
	 *            - the other permissions to check for permitting
	 * @return TRUE if at least one permission is permitted, FALSE otherwise
	 */
	boolean hasPermissions(String permission, String... otherPermissions);
}
