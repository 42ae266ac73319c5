/*
 * One device command, whose string equals its constant name.
 */
package com.dalderia.types;

public enum DeviceCommand {
    ERA_WIFI("ERA_WIFI");
    private String _command;

    DeviceCommand(String command) {
        _command = command;
    }

    public String getCommand() {
        return _command;
    }
}
