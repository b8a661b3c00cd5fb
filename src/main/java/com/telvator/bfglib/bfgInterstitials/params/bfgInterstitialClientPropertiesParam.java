package com.telvator.bfglib.bfgInterstitials.params;

/**
 * The scenario's client properties. No property is read yet.
 */
public class bfgInterstitialClientPropertiesParam {
}
