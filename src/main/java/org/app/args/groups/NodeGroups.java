package org.app.args.groups;

import java.util.Set;

import org.args.Buffer;

/** Stand-in: groups of entry names whose members are hidden; each group is empty. */
public final class NodeGroups {

    public static final NodeGroups PRIMARY_GROUP = new NodeGroups();
    public static final NodeGroups SECONDARY_GROUP = new NodeGroups();

    private final Set<Buffer> members;

    private NodeGroups(Buffer... members) {
        this.members = Set.of(members);
    }

    public boolean contains(Buffer node, long key) {
        return members.contains(node);
    }
}
