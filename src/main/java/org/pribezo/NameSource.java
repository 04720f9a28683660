package org.pribezo;

import org.b.h.report.ProxyHandle;

/** Describes how one node differs from another. */
public interface NameSource {

    String describe(ProxyHandle baseNode, ProxyHandle diffNode, long payload) throws IllegalAccessException;
}
