// Part of the IDE stand-in: a settings page could not apply its values.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
}
