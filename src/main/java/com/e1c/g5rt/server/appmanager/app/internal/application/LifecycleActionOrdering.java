package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleAction;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleComponent;
import com.google.common.base.Preconditions;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.ImmutableGraph;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A utility that sorts actions with dependencies into a topological order.
 */
public final class LifecycleActionOrdering {
    /**
     * Sorts the collection of actions into a topological order.
     *
     * @param actions the collection of actions to sort
     * @return the sorted actions.
     * @throws IllegalArgumentException if there are two or more actions with same names.
     * @throws IllegalStateException    if any dependencies are violated.
     */
    public static List<Set<IAppLifecycleAction>> sortActions(List<IAppLifecycleAction> actions) {
        if (actions == null) {
            throw new IllegalArgumentException("actions must not be null");
        }

        // Only actions whose own class declares checkPreconditions or perform take part.
        // getDeclaredMethods ignores inherited methods, so an action that only inherits them is
        // dropped, and depending on it fails the "must exist" check.
        List<IAppLifecycleAction> allActions = actions.stream()
                .filter(LifecycleActionOrdering::hasLifecycleMethods)
                .collect(Collectors.toList());

        // This runs before toMap below, because toMap throws on a repeated key.
        List<String> duplicateNames = findDuplicateNames(allActions);
        if (!duplicateNames.isEmpty()) {
            throw new IllegalArgumentException("actions must not contain duplicate names: " + duplicateNames);
        }

        // Empty input, or input where every action was filtered out, gives an empty list.
        if (allActions.isEmpty()) {
            return List.of();
        }

        // Build directed graph mapping names to nodes and initializing visit states.
        final Map<String, ActionNode> nodes = allActions.stream()
                .collect(Collectors.toMap(
                        ActionDescriptions::nameOf,
                        t -> new ActionNode(ActionDescriptions.nameOf(t), t)
                ));

        ImmutableGraph.Builder<ActionNode> graphBuilder = GraphBuilder.directed().<ActionNode>immutable();
        for (ActionNode node : nodes.values()) {
            graphBuilder.addNode(node);
        }
        for (Map.Entry<String, ActionNode> entry : nodes.entrySet()) {
            // Dependencies are looked up by getComponentName among the keys made by
            // ActionDescriptions.nameOf, so both must give the same string. Each edge points from
            // an action to its dependency.
            for (LifecycleComponent dependency : entry.getValue().action.getDependencies()) {
                if (dependency == null) {
                    throw new IllegalStateException("Action " + entry.getValue().action.getClass().getName()
                            + " publishes null dependency. Dependencies: " + entry.getValue().action.getDependencies());
                }
                ActionNode dependencyNode = nodes.get(dependency.getComponentName());
                Preconditions.checkState(dependencyNode != null, "Action \"%s\" dependency \"%s\" must exist.",
                        entry.getValue().action.getComponent(), dependency);
                graphBuilder.putEdge(entry.getValue(), dependencyNode);
            }
        }
        ImmutableGraph<ActionNode> graph = graphBuilder.build();
        // After the depth-first pass, every action comes after all of its dependencies, in
        // post-order.
        ArrayList<ActionNode> sortedNodes = new ArrayList<>(allActions.size());
        // Always start a DFS at a potentially unseen node.
        for (ActionNode startNode : nodes.values()) {
            // Each start gets a fresh path. Nodes already BLACK return at once.
            visit(graph, startNode, sortedNodes, new ArrayDeque<>());
        }

        // Batch nodes into levels and return flattenned levels.
        final List<Set<ActionNode>> batches = new ArrayList<>(sortedNodes.size());
        // Each pass takes the first remaining node plus every later node that has no dependency
        // path to or from any batch member. Example: a depends on b and c is independent, so the
        // sorted list [b, c, a] gives batches {b, c} and {a}.
        while (!sortedNodes.isEmpty()) {
            // Use first node to compare with other nodes to avoid infinite loop.
            ActionNode startNode = sortedNodes.get(0);
            Set<ActionNode> batch = new HashSet<>();
            batch.add(startNode);

            for (int i = 1; i < sortedNodes.size(); i++) {
                ActionNode nextNode = sortedNodes.get(i);
                if (canJoinLevel(graph, batch, nextNode)) {
                    batch.add(nextNode);
                }
            }
            sortedNodes.removeAll(batch);
            batches.add(batch);
        }

        return batches.stream()
                .map(batch -> batch.stream().map(node -> node.action).collect(Collectors.toSet()))
                .collect(Collectors.toList());
    }

    /**
     * Each distinct name is removed once, leaving only the repeats. Example: [a, b, a, a] gives
     * [a, a].
     */
    private static List<String> findDuplicateNames(List<IAppLifecycleAction> allActions) {
        var distinctNames = allActions.stream().map(ActionDescriptions::nameOf).collect(Collectors.toSet());
        var resultNames = allActions.stream().map(ActionDescriptions::nameOf).collect(Collectors.toList());
        distinctNames.forEach(resultNames::remove);
        return resultNames;
    }

    /**
     * Checks whether next action can join the level, i.e. is independent of all level actions
     *
     * @param graph  - graph to search
     * @param level  - actions for joining level
     * @param action - next action to check for joining
     * @return returns true if action has no dependencies with level actions
     */
    private static boolean canJoinLevel(ImmutableGraph<ActionNode> graph, Set<ActionNode> level, ActionNode action) {
        for (ActionNode levelAction : level) {
            // Cannot be joined if any level action depends on action
            Set<ActionNode> nodes = Graphs.reachableNodes(graph, levelAction);
            if (nodes.contains(action)) {
                return false;
            }
            // Or current action depends on level action
            nodes = Graphs.reachableNodes(graph, action);
            if (nodes.contains(levelAction)) {
                return false;
            }
        }
        // If everything is ok. Join it into level.
        return true;
    }

    /**
     * Visits node completing its dependencies, then adds node to the sort.
     */
    private static void visit(ImmutableGraph<ActionNode> graph, ActionNode node, ArrayList<ActionNode> sortedNodes,
            ArrayDeque<String> path) {
        // BLACK means the node is already placed. Reaching a GRAY node again means a cycle, and
        // DependencyCycleException is an IllegalArgumentException.
        if (node.state == ActionNode.VisitState.BLACK) {
            return;
        }
        if (node.state == ActionNode.VisitState.GRAY) {
            throw new DependencyCycleException("Application lifecycle actions dependency cycle found: " + path);
        }
        node.state = ActionNode.VisitState.GRAY;
        path.add(node.name);
        for (ActionNode successor : graph.successors(node)) {
            visit(graph, successor, sortedNodes, path);
        }
        node.state = ActionNode.VisitState.BLACK;
        path.removeLast();
        // A node is added only after all its successors, which are its dependencies. Recursion
        // depth grows with the longest dependency chain.
        sortedNodes.add(node);
    }

    private static boolean hasLifecycleMethods(IAppLifecycleAction action) {
        boolean hasCheckPreconditions = false;
        boolean hasPerform = false;
        for (Method method : action.getClass().getDeclaredMethods()) {
            if (method.getName().equals("checkPreconditions")) {
                hasCheckPreconditions = true;
            }
            if (method.getName().equals("perform")) {
                hasPerform = true;
            }
        }
        // Declaring either method is enough.
        return hasCheckPreconditions || hasPerform;
    }

    private LifecycleActionOrdering() {
    }

    private static final class DependencyCycleException extends IllegalArgumentException {
        DependencyCycleException(String message) {
            super(message);
        }
    }

    /**
     * Nodes are created anew on each sort, so visit state never carries over between calls.
     */
    private static final class ActionNode {
        final String name;
        final IAppLifecycleAction action;
        VisitState state;

        ActionNode(String name, IAppLifecycleAction action) {
            this.name = name;
            this.action = action;
            this.state = VisitState.WHITE;
        }

        enum VisitState {
            WHITE, // is not yet added to an ordering
            GRAY,  // is being visited, its dependencies are in progress
            BLACK, // added to an ordering
        }
    }
}
