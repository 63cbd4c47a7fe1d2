/*
 * Holds one command's description in public fields. It has an index kept as a string, a name, an
 * init string, and up to two parameter code and name pairs. Each constructor fills one shape:
 * plain with init, a pointer to a list of commands, one parameter with a validation type, or two
 * parameters.
 */
package com.nornevo.atc;

public class Command {
    public String commandIndex;
    public String commandName;
    /**
     * Defaults to the empty string, so the list-pointer constructor, which takes no init, never
     * leaves it null.
     */
    public String commandInit = "";
    public String commandCodeParam1;
    public String commandNameParam1;
    public String commandCodeParam2;
    public String commandNameParam2;
    /**
     * -1 marks that no validation type was given. Only the one-parameter constructor sets it.
     */
    public int validateType = -1;
    /**
     * -1 marks that this command does not point to a list of commands. Only the second constructor
     * sets it.
     */
    public int indexOfListOfCommands = -1;

    public Command(int commandIndex, String commandName, String commandInit) {
        // The int index is stored as text, so 5 becomes "5".
        this.commandIndex = String.valueOf(commandIndex);
        this.commandName = commandName;
        this.commandInit = commandInit;
    }

    public Command(int commandIndex, String commandName, int listOfCommandIndex) {
        this.commandIndex = String.valueOf(commandIndex);
        this.commandName = commandName;
        this.indexOfListOfCommands = listOfCommandIndex;
    }

    public Command(int commandIndex, String commandName, String commandInit, String commandCodeParam1, String commandNameParam1, int validateType) {
        this.commandIndex = String.valueOf(commandIndex);
        this.commandName = commandName;
        this.commandInit = commandInit;
        this.commandCodeParam1 = commandCodeParam1;
        this.commandNameParam1 = commandNameParam1;
        this.validateType = validateType;
    }

    public Command(int commandIndex, String commandName, String commandInit, String commandCodeParam1, String commandNameParam1, String commandCodeParam2, String commandNameParam2) {
        this.commandIndex = String.valueOf(commandIndex);
        this.commandName = commandName;
        this.commandInit = commandInit;
        this.commandCodeParam1 = commandCodeParam1;
        this.commandNameParam1 = commandNameParam1;
        this.commandCodeParam2 = commandCodeParam2;
        this.commandNameParam2 = commandNameParam2;
    }
}
