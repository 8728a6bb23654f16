/*
 * Message kinds whose ordinal MissionStateHandler stores in arg1 and matches.
 */
package de.ralrelor.rescuepilot;

enum MessageType { MISSION_STATE }
