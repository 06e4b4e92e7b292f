/*
 * Drives an issue tracker through one command id: checking the connection, finding issues by
 * status, reading one issue's status and updating it. Each public method builds an argument array
 * and sends it through the private execute, which runs it on the shared shell and returns the raw
 * output lines. The array holds the tracker name, a subcommand pair and the method's own operands,
 * followed by user, password, host and, where used, project key options. Lookups pass those lines
 * to one of two parsers that are created in the constructor and reused for the life of the
 * instance.
 */
package com.evbetro.plastic.commands;

import com.evbetro.plastic.core.PlasticCommand;
import com.evbetro.plastic.core.PlasticException;
import com.evbetro.plastic.core.PlasticShell;
import com.evbetro.plastic.core.parsers.IssueTrackerFindByStatusParser;
import com.evbetro.plastic.core.parsers.IssueTrackerGetStatusParser;

import java.util.ArrayList;

public class IssueTrackerCommand 
{

    /**
     * Tracker name value that callers may pass as the first constructor argument.
     */
    public static final String JIRA = "jira";
	
	String mIssueTrackerName;
    String mUser;
    String mPassword;
    String mHost;

    IssueTrackerGetStatusParser mGetStatusParser;
    IssueTrackerFindByStatusParser mFindByStatusParser;

    /**
     * Turns each optional setting into one option argument, or into an empty string when the value
     * is null or empty. This keeps every argument array at a fixed length and order.
     */
    private final static class ParameterBuilder
    {
        private static String getUser(String user)
        {
            // For example, user "x" gives "--user=x", while null or "" gives "".
            if (isNullOrEmptyParameter(user))
                return "";

            return USER_PARAMS + user;
        }

        private static String getPassword(String password)
        {
            if (isNullOrEmptyParameter(password))
                return "";

            return PASSWORD_PARAMS + password;
        }

        private static String getHost(String host)
        {
            if (isNullOrEmptyParameter(host))
                return "";

            return HOST_PARAM + host;
        }
        
        private static String getProjectKey(String projectKey)
        {
            if (isNullOrEmptyParameter(projectKey))
                return "";

            return PROJECT_KEY_PARAM + projectKey;
        }


        private static final String USER_PARAMS = "--user=";
        private static final String PASSWORD_PARAMS = "--password=";
        private static final String HOST_PARAM = "--host=";
        private static final String PROJECT_KEY_PARAM = "--projectKey=";
    }

    public IssueTrackerCommand(String issueTracker, String user, String password, String host)
    {
        mIssueTrackerName = issueTracker;
        mUser = user;
        mPassword = password;
        mHost = host;
        mGetStatusParser = new IssueTrackerGetStatusParser();
        mFindByStatusParser = new IssueTrackerFindByStatusParser();
    }

    public void checkConnection() throws PlasticException
    {
        // The array always has six entries; options left unset are passed as empty strings rather
        // than dropped.
        String[] parameters = new String[] {mIssueTrackerName, "connection", "check", 
                ParameterBuilder.getUser(mUser), 
                ParameterBuilder.getPassword(mPassword), 
                ParameterBuilder.getHost(mHost)};
        
        execute(parameters);
    }
    
    public ArrayList<String> findByStatus(String projectKey, String value) throws PlasticException
    {
    	// The status value sits right after the subcommand pair and before the options, and is
    	// placed in the array as given.
    	String[] parameters = new String[] {mIssueTrackerName, "status", "find", value,
    			ParameterBuilder.getUser(mUser), 
    			ParameterBuilder.getPassword(mPassword), 
    			ParameterBuilder.getHost(mHost),
    			ParameterBuilder.getProjectKey(projectKey)};

    	ArrayList textLines = execute(parameters);

    	mFindByStatusParser.setContent(textLines);
    	return mFindByStatusParser.parse();
    }    
    
    public String getStatus(String projectKey, int issueNumber) throws PlasticException
    {
    	// The issue number is sent as decimal text, so 42 becomes "42".
    	String[] parameters = new String[] {mIssueTrackerName, "status", "get", String.valueOf(issueNumber),
    			ParameterBuilder.getUser(mUser), 
    			ParameterBuilder.getPassword(mPassword), 
    			ParameterBuilder.getHost(mHost),
    			ParameterBuilder.getProjectKey(projectKey)};

    	ArrayList textLines = execute(parameters);
    	
    	mGetStatusParser.setContent(textLines);
    	ArrayList result = mGetStatusParser.parse();
    	
    	// No parsed line, or more than one, is treated as an unknown status and gives null.
    	if (result.size() != 1)
    		return null;
    	
    	// toString turns the single parsed element into the returned String.
    	return result.get(0).toString();
    }
    
    public void updateStatus(String projectKey, int issueNumber, String newValue) throws PlasticException
    {
    	
    	// The new value follows the issue number. Nothing is parsed, so success shows only as the
    	// absence of a PlasticException.
    	String[] parameters = new String[] {mIssueTrackerName, "status", "update", String.valueOf(issueNumber), newValue, 
    			ParameterBuilder.getUser(mUser), 
    			ParameterBuilder.getPassword(mPassword), 
    			ParameterBuilder.getHost(mHost),
    			ParameterBuilder.getProjectKey(projectKey)};

    	execute(parameters);
    }    

    /**
     * Shared by every tracker operation; returns the command's output lines without parsing them.
     */
    private static ArrayList execute(String[] parameters) 
            throws PlasticException {
        PlasticCommand cmd = new PlasticCommand(76, parameters);
        PlasticShell.execute(cmd);
        return cmd.getCommandOutput();
    }

    /**
     * Only null and "" count as missing; a whitespace-only value is still emitted as an option.
     */
    private static boolean isNullOrEmptyParameter(String commandParam) 
    {
        if (commandParam == null)
            return true;

        return commandParam.equals("");
    }
}
