package com.evbetro.plastic.core;

/**
 * Holds the VCS that tells where the cm client is.
 */
public class EnvironmentManager
{
    public static void initialize(IProviderInfo providerInfo)
    {
        mProviderInfo = providerInfo;
    }

    /**
     * Fails when no cm path is known.
     */
    public static String getCmExePath() throws PlasticException
    {
        String result = getSafeCmExePath();

        if (result == null)
            throw new PlasticException("The path to the cm client is not set.");

        return result;
    }

    /**
     * Null when no cm path is known; the shell then falls back to "cm".
     */
    public static String getSafeCmExePath()
    {
        IProviderInfo providerInfo = mProviderInfo;
        return providerInfo == null ? null : providerInfo.getCmExePath();
    }

    private static volatile IProviderInfo mProviderInfo;
}
