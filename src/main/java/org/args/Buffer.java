package org.args;

public class Buffer extends Handler {
}
