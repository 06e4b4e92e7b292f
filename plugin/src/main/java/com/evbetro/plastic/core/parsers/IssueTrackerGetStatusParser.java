package com.evbetro.plastic.core.parsers;

/**
 * Output format: the issue status, one line. Declares nothing; all behaviour comes from ContentParser.
 */
public class IssueTrackerGetStatusParser extends ContentParser
{
}
