package com.evbetro.plastic.core.parsers;

/**
 * Output format: the config values, one per line. Declares nothing; all behaviour comes from ContentParser.
 */
public class GetConfigParser extends ContentParser
{
}
