/*
 * Root of the naming configuration model. It holds one optional container for topics, one for
 * queues and one for each of seven kinds of connection factory, and turns the whole tree into
 * NamedObjects XML. Containers are only set through the setters; none is created here. toString
 * passes a single buffer to _toString, which asks each non-null container to append its block.
 * Each container in turn appends its entries' toString output, so the full document is built in
 * one pass.
 */
package pelvibex.jms.nm.xml.config;

public class NamedObjects
{
   /**
    * Each container stays null until its setter is called, so a getter returns null for any kind
    * missing from the configuration and callers must check for it.
    */
   private Topics topics;
   private Queues queues;
   private TopicConnectionFactories topicConnectionFactories;
   private QueueConnectionFactories queueConnectionFactories;
    private ConnectionFactories connectionFactories;

    private AdminConnectionFactories adminConnectionFactories;

    private XATopicConnectionFactories xaTopicConnectionFactories;
    private XAQueueConnectionFactories xaQueueConnectionFactories;
     private XAConnectionFactories xaConnectionFactories;



    public Topics getTopics()
   {
      return topics;
   }

   public Queues getQueues()
   {
      return queues;
   }

   public TopicConnectionFactories getTopicConnectionFactories()
   {
      return topicConnectionFactories;
   }

   public QueueConnectionFactories getQueueConnectionFactories()
   {
      return queueConnectionFactories;
   }

    public ConnectionFactories getConnectionFactories()
    {
        return connectionFactories;
    }

    public AdminConnectionFactories getAdminConnectionFactories()
    {
        return adminConnectionFactories;
    }

   public XATopicConnectionFactories getXATopicConnectionFactories() {
      return xaTopicConnectionFactories;
   }

    public XAQueueConnectionFactories getXAQueueConnectionFactories() {
      return xaQueueConnectionFactories;
   }
    public XAConnectionFactories getXAConnectionFactories() {
      return xaConnectionFactories;
   }
    public void setTopics(Topics topics)
   {
      this.topics = topics;
   }

   public void setQueues(Queues queues)
   {
      this.queues = queues;
   }

   public void setTopicConnectionFactories(TopicConnectionFactories
      topicConnectionFactories)
   {
      this.topicConnectionFactories = topicConnectionFactories;
   }

   public void setQueueConnectionFactories(QueueConnectionFactories
      queueConnectionFactories)
   {
      this.queueConnectionFactories = queueConnectionFactories;
   }

    public void setConnectionFactories(ConnectionFactories connectionFactories)
    {
        this.connectionFactories = connectionFactories;
    }

    public void setAdminConnectionFactories(AdminConnectionFactories
        adminConnectionFactories)
    {
        this.adminConnectionFactories = adminConnectionFactories;
    }

   public void setXATopicConnectionFactories(XATopicConnectionFactories
      xaTopicConnectionFactories)
   {
      this.xaTopicConnectionFactories = xaTopicConnectionFactories;
   }

    public void setXAQueueConnectionFactories(XAQueueConnectionFactories
      xaQueueConnectionFactories)
   {
      this.xaQueueConnectionFactories = xaQueueConnectionFactories;
   }

  public void setXAConnectionFactories(XAConnectionFactories
      xaConnectionFactories)
   {
      this.xaConnectionFactories = xaConnectionFactories;
   }

    public String toString()
   {
      StringBuffer buffer = new StringBuffer();

      _toString(buffer);

      return buffer.toString();
   }

   /**
    * Null containers are skipped entirely. With nothing set, the output is just the opening and
    * closing NamedObjects tags.
    */
   void _toString(StringBuffer buffer)
   {
      buffer.append("<NamedObjects>");

      if (topics != null)
         topics._toString(buffer);

      if (queues != null)
         queues._toString(buffer);

        // Admin factories are written third, after topics and queues but before the topic, queue
        // and plain factory blocks, which differs from the field order. Changing this order
        // changes the document that is produced.
        if (adminConnectionFactories != null)
           adminConnectionFactories._toString(buffer);

        if (topicConnectionFactories != null)
         topicConnectionFactories._toString(buffer);

      if (queueConnectionFactories != null)
         queueConnectionFactories._toString(buffer);

        if (connectionFactories != null)
         connectionFactories._toString(buffer);

      // The three XA factory blocks always come last, in the order topic, queue, then plain XA.
      if (xaTopicConnectionFactories != null)
         xaTopicConnectionFactories._toString(buffer);

      if (xaQueueConnectionFactories != null)
         xaQueueConnectionFactories._toString(buffer);

      if (xaConnectionFactories != null)
         xaConnectionFactories._toString(buffer);

         // The closing root tag starts on a new line while the opening tag has no newline before
         // it, so the document starts with no blank line.
         buffer.append("\n</NamedObjects>");
   }
}
