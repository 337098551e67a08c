/*
 * Grant types, each with its key string, e.g. CLIENT_CREDENTIALS keeps "client_credentials".
 */
package com.company.core.data;

public enum GrantType
{
	CLIENT_CREDENTIALS("client_credentials"),
    @Deprecated
    PASSWORD("password");    

	String key;

	GrantType(final String key)
	{
		this.key  = key;
	}

	public String getKey()
	{
		return key;
	}
}
