package fiber.core.impl;

import fiber.core.api.MessageCollectingBuildContext;

import java.util.Collection;
import java.util.Stack;

/**
 * Implementation of MessageCollectingBuildContext.
 *
 *
 */
public class MessageCollectingBuildContextImpl extends BuildContextImpl implements MessageCollectingBuildContext {
    
    /**
     * Messages are kept in the order they were logged, oldest at the bottom of the stack.
     */
    private Stack<String> messageStack;

    /**
     * Create a new MessageCollectingBuildContextImpl. 
     */
    public MessageCollectingBuildContextImpl() {
        messageStack = new Stack<String>();
    }

    /**
     * Log a message to the stack of collected messages.
     */
    @Override
    protected void log(String msg) {
        super.log(msg);
        // The message is passed to the parent log first, so it is still logged normally as well as
        // collected here.
        messageStack.push(msg);
    }

    /**
     * Get the collected messages. 
     */
    public Collection<String> getMessages() {
        // The live stack is returned, not a copy, so later log calls show up in it and changes by
        // the caller alter the collected messages.
        return messageStack;
    }
}
