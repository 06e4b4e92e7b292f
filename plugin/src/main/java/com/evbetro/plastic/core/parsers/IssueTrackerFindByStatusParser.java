package com.evbetro.plastic.core.parsers;

/**
 * Output format: the issue keys found, one per line. Declares nothing; all behaviour comes from ContentParser.
 */
public class IssueTrackerFindByStatusParser extends ContentParser
{
}
