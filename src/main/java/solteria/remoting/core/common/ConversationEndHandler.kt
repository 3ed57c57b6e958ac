/*
 * Callback that ends the held conversation's callId on the manager, whatever Throwable or null it
 * receives.
 */
package solteria.remoting.core.common

internal class ConversationEndHandler(
    private val manager: BidirectionalMessagingManagerImpl,
    private val conversationData: BidirectionalMessagingManagerImpl.InitiatedConversationData
) : (Throwable?) -> Unit {

    override fun invoke(throwable: Throwable?) {
        manager.endConversation(conversationData.callId)
    }
}
