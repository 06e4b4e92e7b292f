package com.evbetro.plastic.core.parsers;

/**
 * Output format: the checked-out item paths, one per line. Declares nothing; all behaviour comes from ContentParser.
 */
public class FindCheckoutParser extends ContentParser
{
}
