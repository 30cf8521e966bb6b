/*
 * Drives a node-based story read from one binary script. init parses the header into node types,
 * record offsets, action targets, choice lists and two-way branch links, and tick then runs the
 * scene each frame. A move starts once nextNode is set by applyAction, restart or init. prepare
 * follows branch nodes to the real destination and sizes a load batch. advance then walks the
 * numbered states: it releases the old node's resources, loads in time slices while in the asset
 * loading state, and switches currentNode and its panel. Initial nodes own GraphicsUtil panels
 * built from their records, and a history stack lets action -3 go back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Node indexes run in three blocks: initial nodes 0 to preLoadCount-1 own panels, choice nodes
 * follow up to endIndex-1, and branch nodes fill the rest. With 3 initial, 2 choice and 2 branch
 * nodes, nodes 3 and 4 are choice nodes and 5 and 6 are branch nodes.
 */
public final class StoryScene {

    /**
     * States are numbered in the order advance walks them, and isBusy treats 2 to 4 as one range,
     * so the numbers must stay contiguous.
     */
    private static final int STATE_RUNNING = 0;

    private static final int STATE_LOADING = 1;

    private static final int STATE_PREPARE = 2;

    private static final int STATE_ATTACH = 3;

    private static final int STATE_DETACH = 4;

    private static final int STATE_SLIDE = 5;

    /**
     * Receives every per-node call: update, paint, panel building, loading and commands.
     */
    private GameScreen renderer;

    /**
     * Whole story resource: the header, then per-node records reached through nodeOffsets.
     */
    private byte[] scriptData;

    /**
     * Maps an action number to a destination node; -1 means the action moves nowhere but still
     * reaches handleCommand.
     */
    private short[] actionTargets;

    /**
     * First choice node; always equal to preLoadCount.
     */
    private int startIndex;

    /**
     * First branch node; targetLinks is indexed from here.
     */
    private int endIndex;

    /**
     * Number of branch nodes.
     */
    private int totalLinks;

    /**
     * Number of initial nodes; indexes below it have panels, selections and transitions.
     */
    private int preLoadCount;

    /**
     * Number of choice nodes.
     */
    private int extraCount;

    /**
     * Type resource loads at the head of the current batch.
     */
    private int typeLoadCount;

    /**
     * Node resource loads that follow the type loads in the batch.
     */
    private int nodeLoadCount;

    /**
     * -1 until advance first switches to a node.
     */
    private int currentNode = -1;

    /**
     * Pending destination, or -1 when no move is pending.
     */
    private int nextNode = -1;

    /**
     * Number of live entries at the bottom of history.
     */
    private int historySize;

    /**
     * Initial nodes whose panels are built at the end of the first load phase.
     */
    private short[] candidates;

    /**
     * Per initial node, flat (command, target) pairs for wired soft keys, or null when none are
     * wired.
     */
    private short[][] transitions;

    /**
     * Links of the current choice node, used by action -2.
     */
    private int[] pendingLinks;

    /**
     * The two actions of the branch node being resolved.
     */
    private int[] activeLinks;

    private int[][] choiceLinks;

    private int[][] targetLinks;

    /**
     * True for a forward move, so the arriving panel starts at its first item.
     */
    private boolean forwardMove;

    /**
     * Node being left by the current move.
     */
    private int savedNode;

    /**
     * Destination after branch nodes are resolved.
     */
    private int destNode;

    /**
     * Bit flags passed to the overlay and flash drawing calls.
     */
    private int drawMode;

    /**
     * Set by restart; forces panels to be rebuilt and released on the next move.
     */
    private boolean restartPending;

    /**
     * Start offset in scriptData of each node's record.
     */
    private short[] nodeOffsets;

    /**
     * Type of each node, -1 when the node has none.
     */
    private byte[] nodeTypes;

    /**
     * GraphicsUtil selection per initial node, stored as a byte and read back with & 0xff, so values 0 to
     * 255 survive.
     */
    private byte[] savedSelections;

    /**
     * Per node type, whether its resources are loaded: set on arrival, cleared on unload.
     */
    private boolean[] flagged;

    private int subIndex;

    /**
     * Built panel per initial node, null until built or after release.
     */
    private GraphicsUtil[] states;

    /**
     * Panel of the current node, null when the current node is not initial.
     */
    private GraphicsUtil activeState;

    private int state;

    /**
     * Shared result for choice nodes with no links.
     */
    private static final int[] EMPTY_INTS = new int[0];

    /**
     * Steps done in the current load phase.
     */
    private int loadDone;

    /**
     * Step count of the current load phase.
     */
    private int loadTotal;

    /**
     * True during the second load phase, which runs AssetBank work.
     */
    private boolean loading;

    /**
     * Whether leaving the current node pushes it on history.
     */
    private boolean keepsHistory;

    /**
     * Accumulated time in non-running states; setState resets it to 0.
     */
    private int scrollPos;

    /**
     * Stack of visited node indexes, sized to hold one entry per node.
     */
    private short[] history;

    /**
     * Share of the progress bar given to the AssetBank phase.
     */
    private int progressBase;

    /**
     * True during the 150 ms hold after loading, timed from startTime.
     */
    private boolean timing;

    private long startTime;

    /**
     * Static cache keyed by asset id that holds both Image and Frame values; advance drops it on
     * every node switch and on restart.
     */
    private static Hashtable imageCache;

    /**
     * An IOException while reading the script is caught here, so construction completes with
     * whatever fields init had set by then.
     */
    public StoryScene(int storyId, GameScreen gs) {
        try {
            init(storyId, gs);
        }
        catch (IOException e) { }
    }

    /**
     * Runs one frame. While a move is loading it spends up to 50 ms per call on load steps; in the
     * running state it starts a pending move, or passes renderer and panel results to applyAction.
     */
    public final void tick(int dt) {
        if (state != STATE_RUNNING) {
            InputHandler.needsRepaint = true;
            if (state == STATE_ATTACH) {
                // In the first phase, loadDone counts type resources, then node resources, then
                // candidate panels. With typeLoadCount 2, nodeLoadCount 1 and two candidates,
                // steps 0-1 load type data, step 2 loads node data, and steps 3-4 build
                // candidates[0] and candidates[1].
                if (loadDone < loadTotal) {
                    // This local shadows the startTime field used for the 150 ms hold.
                    long startTime = System.currentTimeMillis();
                    // At least one step runs per call even past 50 ms, and the loop stops once
                    // loadDone reaches loadTotal.
                    do {
                        // In the second phase every step is one AssetBank.loadNext call.
                        if (loading) {
                            AssetBank.loadNext();
                        } else if (loadDone < typeLoadCount) {
                            renderer.loadTypeResource(nodeTypes[nextNode], loadDone);
                        } else
                        if (loadDone - typeLoadCount < nodeLoadCount) {
                            int i = loadDone - typeLoadCount;
                            renderer.loadNodeResource(nextNode, i);
                        } else {
                            // idx starts as the position in candidates and is reused below for
                            // text ids once loadIdx is read.
                            int idx = (loadDone - typeLoadCount) - nodeLoadCount;
                            short loadIdx = candidates[idx];
                            try {
                                // readImages needs imageCache, and advance drops it on every node
                                // switch, so it is recreated here.
                                if (imageCache == null)
                                    imageCache = new Hashtable();
                                int offset = nodeOffsets[loadIdx];
                                // GraphicsUtil record: item count, alignment, padding, style, title
                                // text, one title image, its y offset, two soft keys, then the
                                // items.
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(scriptData, offset, scriptData.length - offset));
                                int cnt = dis.read();
                                Vector wireVec = new Vector();
                                Image ok0[][] = new Image[1][];
                                Sprite anim0[] = new Sprite[1];
                                int align = dis.read();
                                int padding = dis.read();
                                // This local shadows the state field for the rest of the block, so
                                // state here means the panel being built.
                                GraphicsUtil state = new GraphicsUtil();
                                // panelEvent is raised with 0 before setup and 1 after the items;
                                // advance raises 2 and 3 around activation.
                                renderer.panelEvent(loadIdx, state, 0);
                                renderer.setupPanel(loadIdx, state, align, cnt, padding);
                                GameScreen.setPanelStyle(state, dis.read());
                                idx = dis.readInt();
                                String text = renderer.getText(loadIdx, idx, -1);
                                readImages(dis, 1, ok0, anim0);
                                Image img = ok0[0] == null ? null : ok0[0][0];
                                Sprite anim = anim0[0];
                                int yOff = dis.read();
                                // Any one of text, sprite or image is enough to add a caption, and
                                // a sprite takes precedence over the image.
                                if (text != null || anim != null || img != null)
                                    if (anim != null)
                                        GameScreen.addCaption(state, text, anim, yOff);
                                    else
                                        GameScreen.addCaptionImage(state, text, img, yOff);
                                // menuA is a signed byte. A target byte of 255 means the soft key
                                // has no wiring, so only wired keys add a (command, target) pair.
                                byte menuA = dis.readByte();
                                int targetA = dis.read();
                                if (targetA != 255) {
                                    wireVec.addElement(new Integer(menuA));
                                    wireVec.addElement(new Integer(targetA));
                                }
                                GameScreen.setSoftKey(state, menuA, 0);
                                byte menuB = dis.readByte();
                                targetA = dis.read();
                                if (targetA != 255) {
                                    wireVec.addElement(new Integer(menuB));
                                    wireVec.addElement(new Integer(targetA));
                                }
                                GameScreen.setSoftKey(state, menuB, 1);
                                // Each item's fields depend on its type byte and must be read in
                                // this order; any other type byte reads nothing further.
                                for (int i = 0; i < cnt; i++) {
                                    int type = dis.read();
                                    switch (type) {
                                        case 0:
                                            idx = dis.readInt();
                                            text = renderer.getText(loadIdx, idx, i);
                                            readImages(dis, 3, ok0, anim0);
                                            Image ok[] = ok0[0];
                                            Sprite sp = anim0[0];
                                            int action = readIndex(dis);
                                            renderer.addItem(loadIdx, state, i, type, text, sp, ok, action);
                                            break;

                                        case 1:
                                            idx = dis.readInt();
                                            text = renderer.getText(loadIdx, idx, i);
                                            readImages(dis, 4, ok0, anim0);
                                            Image okImgs[] = ok0[0];
                                            Sprite okAnim = anim0[0];
                                            // The alternative texts and their image references
                                            // come in matching counts of altCount.
                                            int altCount = dis.read();
                                            String altText[] = new String[altCount];
                                            for (int j = 0; j < altCount; j++) {
                                                idx = dis.readInt();
                                                altText[j] = renderer.getText(loadIdx, idx, i);
                                            }

                                            readImages(dis, altCount, ok0, anim0);
                                            Image altImgs[] = ok0[0];
                                            Sprite altAnim = anim0[0];
                                            action = readIndex(dis);
                                            renderer.addChoice(loadIdx, state, i, text, okAnim, okImgs, altText, altAnim, altImgs, action);
                                            break;

                                        case 2:
                                            idx = dis.readInt();
                                            text = renderer.getText(loadIdx, idx, i);
                                            readImages(dis, 4, ok0, anim0);
                                            int paramA = dis.read();
                                            int paramB = dis.read();
                                            action = readIndex(dis);
                                            renderer.addNumbered(loadIdx, state, i, text, anim0[0], ok0[0], paramA, paramB, action);
                                            break;

                                        case 3:
                                            int flags = dis.read();
                                            idx = dis.readInt();
                                            text = renderer.getText(loadIdx, idx, i);
                                            idx = dis.readInt();
                                            String altText2 = renderer.getText(loadIdx, idx, i);
                                            readImages(dis, 3, ok0, anim0);
                                            // Java evaluates arguments left to right, so the extra
                                            // byte is read before the action index.
                                            GameScreen.addDualText(state, i, flags, text, altText2, anim0[0], ok0[0], dis.read(), readIndex(dis));
                                            break;

                                        // Type 4 is added as an item of type 1 with no action.
                                        case 4:
                                            idx = dis.readInt();
                                            text = renderer.getText(loadIdx, idx, i);
                                            readImages(dis, 1, ok0, anim0);
                                            Image img3[] = ok0[0];
                                            Sprite anim3 = anim0[0];
                                            renderer.addItem(loadIdx, state, i, 1, text, anim3, img3, -1);
                                            break;
                                    }
                                }

                                renderer.panelEvent(loadIdx, state, 1);
                                renderer.layoutPanel(state);
                                // A newly built panel starts on its first item.
                                state.setSelection(0);
                                states[loadIdx] = state;
                                // Nodes with no wired soft key keep a null transitions entry.
                                if (wireVec.size() > 0) {
                                    short wires[] = new short[wireVec.size()];
                                    for (int j = 0; j < wireVec.size(); j++)
                                        wires[j] = (short) ((Integer) wireVec.elementAt(j)).intValue();

                                    transitions[loadIdx] = wires;
                                }
                            }
                            catch (IOException e) {
                            }
                        }
                    } while (++loadDone < loadTotal && (int) (System.currentTimeMillis() - startTime) < 50);
                    return;
                }
                int pending;
                // When the first phase ends and AssetBank still has queued work, a second phase
                // starts over the same counters with loading set, so getProgress moves from the
                // 0-25 band to 25-100.
                if (!loading && (pending = AssetBank.pendingCount()) > 0) {
                    loadDone = 0;
                    loadTotal = pending;
                    loading = true;
                    return;
                }
                long currentTime = System.currentTimeMillis();
                // After all loading the scene holds for 150 ms before advance, and getProgress
                // reports 100 meanwhile. timing is cleared on timeout, so the next batch starts a
                // fresh clock.
                if(!timing) {
                    timing = true;
                    startTime = currentTime;
                }
                boolean timeout = (int) (currentTime - startTime) >= 150;
                if(timeout) {
                    timing = false;
                }
                if (timeout)
                    advance();
                return;
            }
            // In other non-running states time accumulates from the 0 set by setState, so any
            // non-negative dt advances on the first tick.
            scrollPos += dt;
            if (scrollPos < 0) {
                // only the slide state keeps running the scene while scrolling in
                if (state != STATE_SLIDE)
                    return;
            } else {
                scrollPos = 0;
                advance();
                return;
            }
        } else if (nextNode != -1) {
            // A pending move starts only from the running state.
            InputHandler.needsRepaint = true;
            prepare();
            return;
        }
        // Renderer actions are applied before panel input, and a later applyAction in the same
        // tick overwrites nextNode.
        applyAction(renderer.update(currentNode, dt));
        if (activeState != null) {
            int invoked[] = activeState.update(dt);
            // The selection is stored every frame so that a back move can restore it.
            savedSelections[currentNode] = (byte) activeState.getSelection();
            // invoked[0] of 1 carries an action in invoked[1]; 0 carries a soft-key command.
            if (invoked != null) {
                if (invoked[0] == 1) {
                    applyAction(invoked[1]);
                    return;
                }
                if (invoked[0] == 0) {
                    boolean acted = false;
                    short wires[] = transitions[currentNode];
                    if (wires != null) {
                        // Every pair whose key matches is applied. With duplicates, the last pair
                        // decides nextNode, while handleCommand still runs for each.
                        for (int i = 0; i < wires.length;) {
                            short command = wires[i++];
                            short target = wires[i++];
                            if (command == invoked[1]) {
                                acted = true;
                                applyAction(target);
                            }
                        }
                    }
                    // An unwired soft key whose Device.getKeyAction value is 2 acts as back.
                    if (!acted) {
                        int command;
                        if ((command = invoked[1]) != -1)
                            if (Device.getKeyAction(command) == 2)
                                applyAction(-3);
                    }
                }
            }
        }
    }

    /**
     * The slide and unloading states draw the overlay between savedNode and destNode, the prepare
     * and detach states draw the flash, and other states draw nothing here.
     */
    public final void paint(Graphics g) {
        if (state == STATE_SLIDE || state == STATE_LOADING)
            renderer.drawOverlay(drawMode, savedNode, destNode, scrollPos, g);
        else
        if (state == STATE_PREPARE || state == STATE_DETACH)
            renderer.drawFlash(drawMode, savedNode, scrollPos, g);
    }

    /**
     * States 2 to 4 show the progress bar in place of the node.
     */
    public final void paintItem(Graphics g) {
        if (isBusy()) {
            DCRich.drawProgressBar(g, getProgress());
        } else {
            renderer.paint(currentNode, g);
            if (activeState != null)
                renderer.paintPanel(currentNode, g, activeState);
        }
    }

    /**
     * Keys reach the panel first, then the renderer, and only in the running and slide states.
     */
    public final void keyEvent(int code, int type) {
        if (state == STATE_RUNNING || state == STATE_SLIDE) {
            if (activeState != null)
                activeState.keyPressed(code, type);
            if (renderer != null)
                renderer.handleKeyPress(currentNode, code, type);
        }
    }

    /**
     * Rebuilds the current node, or the destination already pending. Outside the running state the
     * move restarts at once from the unloading step; otherwise the next tick calls prepare.
     */
    public final void restart() {
        restartPending = true;
        if (nextNode == -1)
            nextNode = currentNode;
        if (state != STATE_RUNNING) {
            state = STATE_LOADING;
            prepare();
        }
    }

    private boolean isBusy() {
        return state >= STATE_PREPARE && state <= STATE_DETACH;
    }

    /**
     * Skipped while busy, so a load in progress is not interrupted; activeState is closed but
     * kept.
     */
    public final void hide() {
        if (!isBusy()) {
            if (activeState != null)
                activeState.close();
            renderer.stop();
        }
    }

    public final void show() {
        renderer.requestSkip();
    }

    /**
     * Fills every offset and link table, while panels are built only later, when a node is loaded.
     */
    private void init(int storyId, GameScreen gs) throws IOException {
        renderer = gs;
        scriptData = Device.loadResource(storyId);
        DataInputStream dis;
        // Header: action count byte, a skipped byte, the action-to-node table, type count, then
        // the counts of initial, choice and branch nodes, one type byte and one offset per node,
        // and the start node.
        int actionCount = (dis = new DataInputStream(new ByteArrayInputStream(scriptData))).read();
        dis.read();
        actionTargets = new short[actionCount];
        for (int i = 0; i < actionCount; i++)
            actionTargets[i] = dis.readShort();

        // One flag per node type, so the type count is flagged.length.
        flagged = new boolean[dis.read()];
        preLoadCount = dis.read();
        startIndex = preLoadCount;
        extraCount = dis.read();
        endIndex = startIndex + extraCount;
        int linkCount = dis.read();
        int count = preLoadCount + extraCount + linkCount;
        nodeTypes = new byte[count];
        for (int i = 0; i < count; i++)
            nodeTypes[i] = dis.readByte();

        nodeOffsets = new short[count];
        for (int i = 0; i < count; i++)
            nodeOffsets[i] = dis.readShort();

        // The start node becomes the first pending move, which tick picks up in the running state.
        nextNode = dis.read();
        states = new GraphicsUtil[preLoadCount];
        transitions = new short[preLoadCount][];
        choiceLinks = new int[extraCount][];
        targetLinks = new int[linkCount][];
        savedSelections = new byte[preLoadCount];
        for (int start = preLoadCount; start < preLoadCount + extraCount; start++)
            loadChoices(start);

        for (int i = preLoadCount + extraCount; i < preLoadCount + extraCount + linkCount; i++)
            loadLinks(i);

        totalLinks = linkCount;
        history = new short[preLoadCount + linkCount + extraCount];
        historySize = 0;
        keepsHistory = false;
    }

    private void setState(int i) {
        scrollPos = 0;
        state = i;
    }

    private boolean hasPending() {
        return loadTotal > 0;
    }

    /**
     * Walks the states from the current one: each case runs the exit work for that state, then st
     * moves on until beginState accepts one. beginState accepts only the asset loading state with
     * loads pending, so with no loads one call runs unloading, the switch in the detach case and
     * the slide case, which returns to running.
     */
    private void advance() {
        int st = state;
        do {
            switch (st) {
                case STATE_SLIDE:
                    setState(STATE_RUNNING);
                    InputHandler.listener.onSceneReady();
                    return;

                case STATE_LOADING:
                    if (currentNode != -1) {
                        // On restart every panel and the image cache are dropped, whatever the
                        // types.
                        if (restartPending) {
                            restartPending = false;
                            for (int i = preLoadCount; --i >= 0;)
                                releaseState(i);

                            imageCache = null;
                            activeState = null;
                        }
                        byte nextTypeId = nodeTypes[nextNode];
                        byte currentTypeId = nodeTypes[currentNode];
                        // A type of -1 has no type resources to unload, so only the node's own
                        // panel is released.
                        if (currentTypeId != -1) {
                            // Leaving for a type that neither matches nor shares resources unloads
                            // every loaded type except the destination's, along with the panels of
                            // their initial nodes. Example: with flags set for types 0 and 2,
                            // moving from type 0 to type 2 unloads type 0 and keeps type 2.
                            if (currentTypeId != nextTypeId && !GameScreen.sharesResources(currentTypeId, nextTypeId)) {
                                int i = flagged.length;
                                for (; --i >= 0; )
                                    if (flagged[i] && i != nextTypeId) {
                                        renderer.unloadType(i);
                                        int k = nodeTypes.length;
                                        do {
                                            if (--k < 0)
                                                break;
                                            if (nodeTypes[k] == i && isInitial(k))
                                                releaseState(k);
                                        } while (true);
                                        flagged[i] = false;
                                    }

                            }
                        } else if (isInitial(currentNode))
                            releaseState(currentNode);
                        activeState = null;
                        pendingLinks = null;
                        activeLinks = null;
                        Device.freeMemory();
                    }
                    break;

                case STATE_DETACH:
                    // The destination's type is marked loaded so that a later move away can unload
                    // it.
                    int nextTypeId = nodeTypes[nextNode];
                    if (nextTypeId != -1)
                        flagged[nextTypeId] = true;
                    imageCache = null;
                    renderer.setLoading(false);
                    int oldNode = currentNode;
                    currentNode = nextNode;
                    nextNode = -1;
                    // Arriving at a node already in history cuts the stack back to below its
                    // entry. Example: history [1, 4, 6] and arrival at node 4 leave historySize 1.
                    int i = historySize;
                    do {
                        if (--i < 0)
                            break;
                        if (history[i] == currentNode) {
                            historySize = i;
                            break;
                        }
                    } while (true);
                    if (isInitial(currentNode)) {
                        activeState = states[currentNode];
                        // A forward move sets forwardMove, so the panel starts at the first item; a
                        // back move restores the stored selection.
                        if (forwardMove)
                            activeState.setSelection(0);
                        else
                            activeState.setSelection(savedSelections[currentNode] & 0xff);
                        renderer.panelEvent(currentNode, activeState, 2);
                        activeState.activate();
                        renderer.panelEvent(currentNode, activeState, 3);
                        keepsHistory = GameScreen.keepsHistory(currentNode);
                    } else
                    if (currentNode >= startIndex && currentNode < startIndex + extraCount) {
                        // Choice nodes expose their links for action -2.
                        pendingLinks = choiceLinks[currentNode - startIndex];
                        keepsHistory = GameScreen.keepsHistory(currentNode);
                    } else {
                        // Branch nodes take their two links and clear keepsHistory.
                        selectLinks(currentNode);
                    }
                    renderer.changeScreen(oldNode, currentNode, activeState);
                    // The renderer gets one update with dt 0, and its return value is not applied
                    // as an action.
                    renderer.update(currentNode, 0);
                    break;
            }
            st++;
        } while (!beginState(st));
        // Only the asset loading state ends the walk here, and entering it resets the counters for
        // the first load phase.
        switch (st) {
            case STATE_ATTACH:
                renderer.setLoading(true);
                loadDone = 0;
                loading = false;
                Device.freeMemory();
                break;
        }

        setState(st);
    }

    // Chooses the drawing mode for the next state; only the asset loading state with pending work stops the sequence.
    private boolean beginState(int next) {
        if (next == STATE_ATTACH)
            return hasPending();
        // Draw modes change only when the move goes to another node or has loads pending;
        // otherwise the previous drawMode is kept. Example: the slide case with loads pending
        // gives 1 | 2 = 3.
        if (savedNode != destNode || hasPending()) {
            switch (next) {
                case STATE_LOADING:
                    if (savedNode != -1) {
                        drawMode = 0;
                        if (hasPending())
                            drawMode |= 2;
                        subIndex = 0;
                    }
                    break;

                case STATE_PREPARE:
                    if (savedNode != -1 && hasPending()) {
                        drawMode = 3;
                        subIndex = 0;
                    }
                    break;

                case STATE_DETACH:
                    // state is still the one advance started from, so this mode applies only after
                    // a load batch.
                    if (state == STATE_ATTACH) {
                        drawMode = 2;
                        subIndex = 0;
                    }
                    break;

                case STATE_SLIDE:
                    drawMode = 1;
                    if (hasPending())
                        drawMode |= 2;
                    subIndex = 0;
                    break;
            }
        }
        return false;
    }

    /**
     * Resolves the real destination and sizes the load batch. savedNode remembers the node being
     * left because the branch loop moves currentNode.
     */
    private void prepare() {
        savedNode = currentNode;
        do {
            // Branch nodes are passed through: each takes its first link when the renderer enables
            // its feature, else its second, and applyAction sets the next nextNode. selectLinks
            // clears keepsHistory, so these steps add no history.
            if (nextNode < startIndex + extraCount || nextNode >= startIndex + extraCount + totalLinks)
                break;
            currentNode = nextNode;
            selectLinks(nextNode);
            if (renderer.isFeatureEnabled(nextNode))
                applyAction(activeLinks[0]);
            else
                applyAction(activeLinks[1]);
        } while (true);
        currentNode = savedNode;
        destNode = nextNode;
        // A type change queues the type's resources unless they are shared, plus panels for every
        // initial node of that type not yet built, or all of them on restart. Staying within a
        // type builds only the next node's panel, if it is missing or on restart.
        typeLoadCount = 0;
        byte nextTypeId = nodeTypes[nextNode];
        // On restart or a first move the current type counts as -1, so any typed destination
        // queues all of its type's panels.
        byte currentTypeId = restartPending || currentNode == -1 ? (byte) -1 : nodeTypes[currentNode];
        if (nextTypeId != -1 && nextTypeId != currentTypeId) {
            // Shared resources skip the type loads, but panels are still queued.
            if (!GameScreen.sharesResources(nextTypeId, currentTypeId))
                typeLoadCount = renderer.getTypeResourceCount(nextTypeId);
            Vector av = new Vector();
            int i = 0;
            while (i < nodeTypes.length) {
                if (nodeTypes[i] == nextTypeId && 
                    isInitial(i) && 
                    (states[i] == null || restartPending) && 
                    GameScreen.needsPanel(i))
                    av.addElement(new Short((short) i));
                i++;
            }
            int numc = av.size();
            candidates = new short[numc];
            for (i = 0; i < numc; i++)
                candidates[i] = ((Short) av.elementAt(i)).shortValue();

        } else {
            int initIdx = nextNode;
            if (isInitial(initIdx) && (states[initIdx] == null || restartPending))
                candidates = (new short[] {
                    (short) initIdx
                });
            else
                candidates = (new short[0]);
        }
        nodeLoadCount = GameScreen.getNodeResourceCount(nextNode);
        // Example: 3 type loads, 1 node load and 2 panels give loadTotal 6; with 0, advance skips
        // the loading state.
        loadTotal = typeLoadCount + nodeLoadCount + candidates.length;
        // The first phase fills the first 25 of the bar and AssetBank work fills the remaining 75.
        progressBase = 75;
        advance();
    }

    private boolean isInitial(int nodeIndex) {
        return nodeIndex < preLoadCount;
    }

    /**
     * Branch nodes are indexed from endIndex, so node endIndex uses targetLinks[0]. Clearing
     * keepsHistory keeps branch nodes out of history.
     */
    private void selectLinks(int targetIdx) {
        activeLinks = targetLinks[targetIdx - endIndex];
        keepsHistory = false;
    }

    // Reads i asset references; frames of types 2 and 3 become a sprite, otherwise plain images are loaded.
    private static void readImages(DataInputStream dis, int i, Image okImgs[][], Sprite okAnim[]) throws IOException {
        okImgs[0] = null;
        okAnim[0] = null;
        int assetIds[] = new int[i];
        byte fileTypes[] = new byte[i];
        boolean hasAnim = false;
        boolean hasImage = false;
        for (int j = 0; j < i; j++) {
            assetIds[j] = dis.readInt();
            fileTypes[j] = dis.readByte();
            if (fileTypes[j] == 2 || fileTypes[j] == 3)
                hasAnim = true;
            if (assetIds[j] != -1)
                hasImage = true;
        }

        // When every reference is -1, both outputs stay null.
        if (!hasImage)
            return;
        // One frame-type reference makes the whole set a sprite, so every id is loaded as frames.
        if (hasAnim) {
            Frame frs[] = new Frame[i];
            for (int j = 0; j < i; j++) {
                int frameId = assetIds[j];
                Integer key = new Integer(frameId);
                Frame fr;
                if ((fr = (Frame) imageCache.get(key)) == null) {
                    fr = AssetBank.loadFrames(frameId, true);
                    imageCache.put(key, fr);
                }
                frs[j] = fr;
            }

            okAnim[0] = new Sprite(frs, true);
            return;
        }
        okImgs[0] = new Image[i];
        for (int j = 0; j < i; j++) {
            int assetId = assetIds[j];
            Integer key = new Integer(assetId);
            Image img;
            if ((img = (Image) imageCache.get(key)) == null) {
                // Types other than 0 and 1 leave a null slot. Null images are not cached, so they
                // are looked up again on the next call.
                if (fileTypes[j] == 0)
                    img = Device.loadImage(assetId);
                else
                if (fileTypes[j] == 1)
                    img = AssetBank.getImage(assetId);
                if (img != null)
                    imageCache.put(key, img);
            }
            okImgs[0][j] = img;
        }

    }

    /**
     * Reads a choice node's record: a link count, then one index per link. The offset index
     * reduces to idx itself because startIndex equals preLoadCount. A count of 0, or -1 at end of
     * data, leaves the shared EMPTY_INTS.
     */
    private void loadChoices(int idx) throws IOException {
        int count = 0;
        int result[] = EMPTY_INTS;
        int offset = nodeOffsets[preLoadCount + (idx - startIndex)];
        DataInputStream dis;
        if ((count = (dis = new DataInputStream(new ByteArrayInputStream(scriptData, offset, scriptData.length - offset))).read()) > 0) {
            result = new int[count];
            for (int i = 0; i < count; i++)
                result[i] = readIndex(dis);

        }
        choiceLinks[idx - startIndex] = result;
    }

    /**
     * Reads a branch node's two action indexes, and the offset index again reduces to nodeIndex.
     * prepare takes targets[0] when renderer.isFeatureEnabled holds and targets[1] otherwise.
     */
    private void loadLinks(int nodeIndex) throws IOException {
        int off = nodeOffsets[preLoadCount + extraCount + (nodeIndex - endIndex)];
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(scriptData, off, scriptData.length - off));
        int targets[] = new int[2];
        targets[0] = readIndex(dis);
        targets[1] = readIndex(dis);
        targetLinks[nodeIndex - endIndex] = targets;
    }

    /**
     * Byte 255 means no index and maps to -1, so indexes run from 0 to 254; end of data also gives
     * -1 through read().
     */
    private static int readIndex(DataInputStream dis) throws IOException {
        int i = dis.read();
        if (i == 255)
            return -1;
        return i;
    }

    /**
     * -1 does nothing, -2 takes the first choice link, and -3 goes back. Action n >= 0 moves to
     * actionTargets[n] unless that is -1; handleCommand is called for every n >= 0.
     */
    private void applyAction(int action) {
        // last is read before any change, so the checks below compare against the top of the stack
        // as it was.
        int last = -1;
        if (historySize > 0)
            last = history[historySize - 1];
        if (action == -1)
            return;
        if (action == -2) {
            if (pendingLinks != null && pendingLinks.length > 0)
                applyAction(pendingLinks[0]);
            return;
        }
        // With an empty history, nextNode becomes -1, which clears any pending move.
        if (action == -3) {
            forwardMove = false;
            nextNode = last;
            if (historySize > 0)
                historySize--;
            return;
        }
        if (action < 0)
            return;
        int targetNode = actionTargets[action];
        if (targetNode != -1) {
            forwardMove = true;
            nextNode = targetNode;
            // Leaving an initial node stores its panel selection for a later back move.
            if (isInitial(currentNode))
                savedSelections[currentNode] = (byte) activeState.getSelection();
            // Moving forward to the node on top of the stack counts as going back: the entry is
            // popped rather than pushing. Example: history [2, 5], current node 7 and an action to
            // node 5 leave [2].
            if (last == nextNode) {
                forwardMove = false;
                historySize--;
            } else if (keepsHistory)
                history[historySize++] = (short) currentNode;
        }
        renderer.handleCommand(action);
    }

    /**
     * Closes and forgets one panel; a slot already released is skipped.
     */
    private void releaseState(int i) {
        if (states[i] != null) {
            states[i].close();
            states[i] = null;
        }
    }

    /**
     * Maps the load to 0-100: the first phase spans 0 to 25 and the AssetBank phase 25 to 100.
     * Example: first phase 4 of 8 gives 4*25/8 = 12, and second phase 10 of 20 gives 25 + 750/20 =
     * 62. loadTotal is above 0 whenever this state is entered.
     */
    public final int getProgress() {
        if (state == STATE_PREPARE)
            return 0;
        if (state == STATE_DETACH)
            return 100;
        if (state == STATE_ATTACH)
            if (timing) {
                return 100;
            }
            else if (loading) {
                int m = 100 - progressBase;
                return m + (loadDone * progressBase) / loadTotal;
            } else {
                return (loadDone * (100 - progressBase)) / loadTotal;
            }
        return -1;
    }
}
