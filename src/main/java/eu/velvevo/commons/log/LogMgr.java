package eu.velvevo.commons.log;

import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Provides methods to :
 *
 * <ul>
 * <li>Track exceptions along the threw from the source to the terminal catch block</li>
 * <li>Log Exception or messages in order to make daily diagnosis easier</li>
 * </ul>
 *
 *
 */
public abstract class LogMgr {

   /**
    * Maps messages and/or decription with the exception related.
    * Exceptions are matched by identity, not by equals.
    */
   protected static IdentityHashMap<Throwable, ILogMsg> sExceptions = new IdentityHashMap<Throwable, ILogMsg>();

   /**
    * Default log dispatcher, shared by all threads.
    */
   protected static LogDispatcher sDefaultLogDispatcher = new LogDispatcher();

   /**
    * Inheritable thread local that store the thread log-dispatcher
    */
   protected static InheritableThreadLocal<LogDispatcher> sThreadLogDispatcher = new InheritableThreadLocal<LogDispatcher>();

   /**
    * The LogDispatcher sends {@link ILogMsg} to the subscribers registered as objects or as strings.
    */
   protected static class LogDispatcher {
      protected SecuredBag<Object> fSubscribersAsObject = new SecuredBag<Object>();
      protected SecuredBag<Object> fSubscribersAsString = new SecuredBag<Object>();

      public void subscribeAsObject(ILogMsgHandlerAsObject pHandler) {
         fSubscribersAsObject.addOnce(pHandler);
      }

      public void subscribeAsObject(ObjectOutputStream pStream) {
         fSubscribersAsObject.addOnce(pStream);
      }

      public void subscribeAsString(PrintStream pStream) {
         fSubscribersAsString.addOnce(pStream);
      }

      public void subscribeAsString(Writer pStream) {
         fSubscribersAsString.addOnce(pStream);
      }

      public boolean unsubscribeAsObject(ILogMsgHandlerAsObject pHandler) {
         return fSubscribersAsObject.remove(pHandler);
      }

      public boolean unsubscribeAsObject(ObjectOutputStream pStream) {
         return fSubscribersAsObject.remove(pStream);
      }

      public boolean unsubscribeAsString(PrintStream pStream) {
         return fSubscribersAsString.remove(pStream);
      }

      public boolean unsubscribeAsString(Writer pStream) {
         return fSubscribersAsString.remove(pStream);
      }

      public void unsubscribeAll(boolean pTryCloseSubscribers) {
         // String subscribers are removed and closed before object subscribers, so a close failure
         // published here can still reach the object subscribers that remain registered.
         List<Object> vSubcribers = fSubscribersAsString.removeAll();
         if (pTryCloseSubscribers) {
            tryCloseSubscribers(vSubcribers);
         }
         vSubcribers = fSubscribersAsObject.removeAll();
         if (pTryCloseSubscribers) {
            tryCloseSubscribers(vSubcribers);
         }
      }

      /**
       * Only Closeable subscribers are closed. A failure is published through the default and
       * thread dispatchers, from which the closed subscribers have already been removed.
       */
      protected void tryCloseSubscribers(List<Object> vSubcribers) {
         for (Object vObject : vSubcribers) {
            if (vObject instanceof Closeable) {
               try {
                  ((Closeable)vObject).close();
               }
               catch (Exception e) {
                  publishException(e);
               }
            }
         }
      }

      public void publishMessage(ILogMsg pLogMsg) {
         // The text form is built at most once per message and shared by handlers and string
         // subscribers. ObjectOutputStream subscribers receive the object itself.
         String vMessage = null;
         for (Object vSubscriber : fSubscribersAsObject.asFrozenList()) {
            // Locking on the subscriber keeps messages from concurrent threads from interleaving
            // on the same stream or handler.
            synchronized (vSubscriber) {
               if (vSubscriber instanceof ObjectOutputStream) {
                  try {
                     ((ObjectOutputStream)vSubscriber).writeObject(pLogMsg);
                     ((ObjectOutputStream)vSubscriber).reset();
                     ((ObjectOutputStream)vSubscriber).flush();
                  }
                  catch (IOException e) {
                     // A subscriber that fails once is dropped and the failure is not reported, so
                     // one broken stream cannot stop delivery to the others.
                     unsubscribeAsObject((ObjectOutputStream)vSubscriber);
                  }
               }
               else if (vSubscriber instanceof ILogMsgHandlerAsObject) {
                  if (vMessage == null) {
                     vMessage = pLogMsg.readAsTextFormat(true);
                  }
                  try {
                     ((ILogMsgHandlerAsObject)vSubscriber).handleLogMsgAsObject(pLogMsg, vMessage);
                  }
                  catch (Exception e) {
                     unsubscribeAsObject((ILogMsgHandlerAsObject)vSubscriber);
                  }
               }
            }
         }
         List<Object> vSubscribers = fSubscribersAsString.asFrozenList();
         // With no string subscribers, the text form is not built unless a handler already needed
         // it.
         if (vSubscribers.size() > 0) {
            if (vMessage == null) {
               vMessage = pLogMsg.readAsTextFormat(true);
            }
            for (Object vSubscriber : vSubscribers) {
               synchronized (vSubscriber) {
                  if (vSubscriber instanceof PrintStream) {
                     PrintStream vPrintStream = (PrintStream)vSubscriber;
                     vPrintStream.println(vMessage);
                     vPrintStream.flush();
                     if (vPrintStream.checkError()) {
                        unsubscribeAsString(vPrintStream);
                     }
                  }
                  else if (vSubscriber instanceof PrintWriter) {
                     PrintWriter vPrintWriter = (PrintWriter)vSubscriber;
                     vPrintWriter.println(vMessage);
                     vPrintWriter.flush();
                     if (vPrintWriter.checkError()) {
                        unsubscribeAsString(vPrintWriter);
                     }
                  }
                  else if (vSubscriber instanceof Writer) {
                     Writer vWriter = (Writer)vSubscriber;
                     try {
                        vWriter.write(vMessage);
                        vWriter.write('\n');
                        vWriter.flush();
                     }
                     catch (Exception e) {
                        unsubscribeAsString(vWriter);
                     }
                  }
               }
            }
         }
      }

      /**
       * This is true only when both bags are empty, which is the condition for dropping a thread
       * dispatcher.
       */
      public boolean isDispatcherEmpty() {
         return fSubscribersAsObject.asFrozenList().size() == 0 && fSubscribersAsString.asFrozenList().size() == 0;
      }

   }

   // PUSH EXCEPTION

   /**
    * Add the {@link LogMsg} to the {@link Throwable} as <code>parent-log-msgs</code>
    *
    * @param <T> than can be an Exception or a Runtime-Exception
    * @param pException is the {@link Throwable} to track
    * @param pLogMsg logs the exception
    * @return the tracked exception
    */
   public static <T extends Throwable> T addMessage(T pException, ILogMsg pLogMsg) {
      // Tracking is keyed on the unwrapped exception, so a tunneled wrapper and its cause share
      // one entry. The caller still gets back the exception it passed in. With an ILogMsg
      // argument, no message for the exception itself is added at the root.
      xPush(TunneledException.unwrap(pException), pLogMsg, false);
      return pException;
   }

   /**
    * Same as {@link #addMessage(Throwable, ILogMsg)} but always return a RuntimeException.<br>Use {@link TunneledException}
    *
    * @param pException to track as RuntimeException by tunneling it.
    * @return the tracked {@link RuntimeException}
    */
   public static RuntimeException wrapMessage(Throwable pException, ILogMsg pLogMsg) {
      return TunneledException.wrap(addMessage(pException, pLogMsg));
   }

   /**
    * Describes an exception to track as <code>parent-log-msgs</code>
    *
    * @param <T> is an Exception or a RuntimeException
    * @param pException to track as {@link Throwable}
    * @param pDescription to add to the track exception and the internal message
    * @param pVariables to add to the track exception and the internal message
    * @return the tracked {@link Throwable}
    */
   public static <T extends Throwable> T addMessage(T pException, String pDescription, Object... pVariables) {
      ILogMsg vLogMsg = new LogMsg(pDescription, pVariables);
      // When the exception is not yet tracked, a message built from the exception is put at the
      // root of the chain.
      xPush(TunneledException.unwrap(pException), vLogMsg, true);
      return pException;
   }

   /**
    * Same as {@link #addMessage(Throwable, String, Object...)} but always return a RuntimeException.
    *
    * @param pException to track as <code>parent-log-msgs</code> tunneling it.
    * @return the tracked {@link RuntimeException}
    */
   public static RuntimeException wrapMessage(Throwable pException, String pDescription, Object... pVariables) {
      return TunneledException.wrap(addMessage(pException, pDescription, pVariables));
   }

   /**
    * Describes an exception to track, as <code>parent-log-msgs</code> of the {@link Throwable}
    *
    * @param <T> is an {@link Exception} or a {@link RuntimeException}
    * @param pException to track as {@link Throwable}
    * @param pDescription that describe the message
    * @param pType that precise type of the log-message to handle
    * @param pVariables that canbe used in addition of the pescription and for thr formatting of the message
    * @return the tracked {@link Throwable}
    */
   public static <T extends Throwable> T addMessage(T pException, String pDescription, ILogMsg.LogType pType, Object... pVariables) {
      ILogMsg vLogMsg = new LogMsg(pDescription, pType, pVariables);
      xPush(TunneledException.unwrap(pException), vLogMsg, true);
      return pException;
   }

   /**
    * Same as {@link #addMessage(Throwable, String, ILogMsg.LogType, Object...)} but always return a RuntimeException.
    */
   public static RuntimeException wrapMessage(Throwable pException, String pDescription, ILogMsg.LogType pType, Object... pVariables) {
      return TunneledException.wrap(addMessage(pException, pDescription, pType, pVariables));
   }

   // POP EXCEPTION & LOG MESSAGE

   /**
    * @param pException to find and remove from the map of tracked exceptions
    * @return the {@link ILogMsg} of the exception tracked, or return a new {@link LogMsg} if null.
    */
   public static ILogMsg getMessage(Throwable pException) {
      // Removing the entry means a second publish of the same exception yields only a fresh
      // message built from the exception. The result is never null.
      ILogMsg vLogMsg = null;
      synchronized (sExceptions) {
         vLogMsg = sExceptions.remove(TunneledException.unwrap(pException));
         if (vLogMsg == null) {
            vLogMsg = new LogMsg(pException);
         }
      }
      return vLogMsg;
   }

   /**
    * Peek the {@link Throwable} without removing it from the map of tracked exceptions
    *
    * @param pException tracked exception in the {@link IdentityHashMap}
    * @return the {@link ILogMsg}
    */
   public static ILogMsg peekMessage(Throwable pException) {
      ILogMsg vLogMsg = null;
      synchronized (sExceptions) {
         // An untracked exception gets a fresh message that is not stored, so peeking never adds
         // an entry.
         vLogMsg = sExceptions.get(TunneledException.unwrap(pException));
         if (vLogMsg == null) {
            vLogMsg = new LogMsg(pException);
         }
      }
      return vLogMsg;
   }

   /**
    * Creates a new exception and track it, without publishing it !
    *
    * @param pMessage for the new exception to describe
    * @return the tracked exception
    */
   public static ScException newException(ILogMsg pMessage) {
      // The exception stays in the map until it is published, removed, or flushed by the 100-entry
      // limit.
      ScException vExc = new ScException();
      addMessage(vExc, pMessage);
      return vExc;
   }

   /**
    * Creates a new exception and track it, without publishing it !
    *
    * @param pDescription for this exception to describe
    * @param pVariables to format the message
    * @return the tracked exception
    */
   public static ScException newException(String pDescription, Object... pVariables) {
      ScException vExc = new ScException();
      addMessage(vExc, pDescription, pVariables);
      return vExc;
   }

   /**
    * Creates a new exception and track it, without publishing it !
    *
    * @param pDescription for this exception to describe
    * @param pType for the message to describe
    * @param pVariables to format the message
    * @return the tracked exception
    */
   public static ScException newException(String pDescription, ILogMsg.LogType pType, Object... pVariables) {
      ScException vExc = new ScException();
      addMessage(vExc, pDescription, pType, pVariables);
      return vExc;
   }

   /**
    * Remove the message from the exceptions tracked.
    *
    * @param pException to remove from the tracked exceptions. The internal structure keeps a reference on the exception until it is removed.
    */
   public static void removeException(Throwable pException) {
      // The map holds strong references, so an exception handled without being published stays
      // reachable until it is removed here or flushed.
      synchronized (sExceptions) {
         sExceptions.remove(TunneledException.unwrap(pException));
      }
   }

   // PUBLISH EXCEPTION

   /**
    * Create an exception then track it and publish it
    *
    * @param pDescription is a String that describe the message
    * @param pVariables are data useful for diagbosis
    */
   public static void publishException(String pDescription, Object... pVariables) {
      publishException(newException(pDescription, pVariables));
   }

   /**
    * Create an exception then track it and publish it
    *
    * @param pDescription is a String that describe the message
    * @param pType is the type of the exception
    * @param pVariables are data useful for diagbosis
    */
   public static void publishException(String pDescription, ILogMsg.LogType pType, Object... pVariables) {
      publishException(newException(pDescription, pType, pVariables));
   }

   /**
    * Retrieves the {@link ILogMsg} tracked related to the {@link Throwable} (or its cause) and publish the {@link ILogMsg}
    *
    * @param pException thrown that represents the final exception tracked
    */
   public static void publishException(Throwable pException) {
      ILogMsg vLogMsg = getMessage(TunneledException.unwrap(pException));
      xPublish(vLogMsg);
   }

   /**
    * Retrieves and publish the {@link ILogMsg} tracked related to the {@link Throwable} (or its cause)
    *
    * @param pException exception thrown that represents the final exception tracked
    * @param pDescription is a String that describe the log message
    * @param pVariables are data to use for the log message
    */
   public static void publishException(Throwable pException, String pDescription, Object... pVariables) {
      // The description is attached before publishing, so it heads the chain that is then removed
      // and published.
      Throwable vExc = TunneledException.unwrap(pException);
      addMessage(vExc, pDescription, pVariables);
      publishException(vExc);
   }

   /**
    * Retrieves and publish the {@link ILogMsg} tracked related to the {@link Throwable} (or its cause)
    *
    * @param pException thrown that represents the final exception tracked
    * @param pDescription is a String that describe the log message
    * @param pType is the type of the exception
    * @param pVariables are data to use for the log message
    */
   public static void publishException(Throwable pException, String pDescription, ILogMsg.LogType pType, Object... pVariables) {
      Throwable vExc = TunneledException.unwrap(pException);
      addMessage(vExc, pDescription, pType, pVariables);
      publishException(vExc);
   }

   /**
    * Entries are published but kept, so a later publishException for one of them publishes it
    * again.
    */
   public static void publishExceptionsAll() {
      synchronized (sExceptions) {
         for (ILogMsg vMsg : sExceptions.values()) {
            xPublish(vMsg);
         }
      }
   }

   /**
    * Force to publish the message. Without any link with exceptions.
    *
    * @param pMessage to push in public
    */
   public static void publishMessage(ILogMsg pMessage) {
      if (pMessage != null) {
         xPublish(pMessage);
      }
   }

   public static void publishTrace(String pDescription, Object... pVariables) {
      // Traces without a type are published as Info.
      LogMsg vMess = new LogMsg(pDescription, ILogMsg.LogType.Info, pVariables);
      xPublish(vMess);
   }

   public static void publishTrace(String pDescription, ILogMsg.LogType pType, Object... pVariables) {
      LogMsg vMess = new LogMsg(pDescription, pType, pVariables);
      xPublish(vMess);
   }

   // LOG & SUBSCRIBERS

   /*##############################################################################
    * The subscriber are stored in a thread or in the dispatcher, depending on the 
    * currentThreadOnly argument. 
    *##############################################################################*/

   public static void subscribeAsObject(ILogMsgHandlerAsObject pHandler, boolean pCurrentThreadOnly) {
      if (pCurrentThreadOnly) {
         xGetOrCreateCurrentThreadLogDisp().subscribeAsObject(pHandler);
      }
      else {
         sDefaultLogDispatcher.subscribeAsObject(pHandler);
      }
   }

   public static void subscribeAsObject(ObjectOutputStream pStream, boolean pCurrentThreadOnly) {
      if (pCurrentThreadOnly) {
         xGetOrCreateCurrentThreadLogDisp().subscribeAsObject(pStream);
      }
      else {
         sDefaultLogDispatcher.subscribeAsObject(pStream);
      }
   }

   public static void subscribeAsString(PrintStream pStream, boolean pCurrentThreadOnly) {
      if (pCurrentThreadOnly) {
         xGetOrCreateCurrentThreadLogDisp().subscribeAsString(pStream);
      }
      else {
         sDefaultLogDispatcher.subscribeAsString(pStream);
      }
   }

   public static void subscribeAsString(Writer pStream, boolean pCurrentThreadOnly) {
      if (pCurrentThreadOnly) {
         xGetOrCreateCurrentThreadLogDisp().subscribeAsString(pStream);
      }
      else {
         sDefaultLogDispatcher.subscribeAsString(pStream);
      }
   }

   /*##############################################################################
    * The Thread local subscribers are removed from the thread's store, if the      
    * dispatcher is empty. 
    *##############################################################################*/

   public static boolean unsubscribeAsObject(ILogMsgHandlerAsObject pHandler, boolean pCurrentThreadOnly) {
      boolean vResult = false;
      if (pCurrentThreadOnly) {
         LogDispatcher vDisp = sThreadLogDispatcher.get();
         if (vDisp != null) {
            vResult = vDisp.unsubscribeAsObject(pHandler);
            if (vDisp.isDispatcherEmpty()) {
               // Only this thread's reference is cleared. Child threads that inherited the same
               // dispatcher keep it.
               sThreadLogDispatcher.set(null);
            }
         }
      }
      else {
         vResult = sDefaultLogDispatcher.unsubscribeAsObject(pHandler);
      }
      return vResult;
   }

   public static boolean unsubscribeAsObject(ObjectOutputStream pStream, boolean pCurrentThreadOnly) {
      boolean vResult = false;
      if (pCurrentThreadOnly) {
         LogDispatcher vDisp = sThreadLogDispatcher.get();
         if (vDisp != null) {
            vResult = vDisp.unsubscribeAsObject(pStream);
            if (vDisp.isDispatcherEmpty()) {
               sThreadLogDispatcher.set(null);
            }
         }
      }
      else {
         vResult = sDefaultLogDispatcher.unsubscribeAsObject(pStream);
      }
      return vResult;
   }

   public static boolean unsubscribeAsString(PrintStream pStream, boolean pCurrentThreadOnly) {
      boolean vResult = false;
      if (pCurrentThreadOnly) {
         LogDispatcher vDisp = sThreadLogDispatcher.get();
         if (vDisp != null) {
            vResult = vDisp.unsubscribeAsString(pStream);
            if (vDisp.isDispatcherEmpty()) {
               sThreadLogDispatcher.set(null);
            }
         }
      }
      else {
         vResult = sDefaultLogDispatcher.unsubscribeAsString(pStream);
      }
      return vResult;
   }

   public static boolean unsubscribeAsString(Writer pStream, boolean pCurrentThreadOnly) {
      boolean vResult = false;
      if (pCurrentThreadOnly) {
         LogDispatcher vDisp = sThreadLogDispatcher.get();
         if (vDisp != null) {
            vResult = vDisp.unsubscribeAsString(pStream);
            if (vDisp.isDispatcherEmpty()) {
               sThreadLogDispatcher.set(null);
            }
         }
      }
      else {
         vResult = sDefaultLogDispatcher.unsubscribeAsString(pStream);
      }
      return vResult;
   }

   /**
    * Only the default dispatcher is emptied. Thread dispatchers keep their subscribers.
    */
   public static void unsubscribeAll(boolean pTryCloseSubscribers) {
      sDefaultLogDispatcher.unsubscribeAll(pTryCloseSubscribers);
   }

   /*##############################################################################
    * The protected implementation of methods                                
    *##############################################################################*/

   public static IObjectLoader<ILogMsg> createLogXmlParser() {
      return new LogXmlParser();
   }

   /**
    * A subscriber registered both globally and for the current thread receives each message twice.
    */
   protected static void xPublish(ILogMsg pLogMsg) {
      // Publish in the default LogDispatcher       
      sDefaultLogDispatcher.publishMessage(pLogMsg);
      // Publish in the local thread log dispatcher       
      LogDispatcher vDisp = sThreadLogDispatcher.get();
      if (vDisp != null) {
         vDisp.publishMessage(pLogMsg);
      }
   }

   /*##############################################################################
    * xPush(Throwable, ILogMsg, boolean) synchronizes on {@link #sExceptions},
    * which is not synchronized by itself.
    * @param pException is the exception thrown
    * @param pLogMsg is the messages associated with the {@link ILogMsg}
    *##############################################################################*/
   protected static void xPush(Throwable pException, ILogMsg pLogMsg, boolean pAddExceptionMessage) {
      // A null message leaves the exception untracked.
      if (pLogMsg == null) {
         return;
      }

      // NB : sExceptions est toujours vidé au-delà de 100 exceptions suivies
      synchronized (sExceptions) {
         ILogMsg vLogMsg = sExceptions.get(pException);

         // Le nouveau message est rattaché au message déjà suivi pour cette exception
         if (vLogMsg != null) {
            // The new message's chain is hung under the message already tracked, and the map then
            // stores the new head. For example, addMessage(e, "A") then addMessage(e, "B") gives B
            // above A above LogMsg(e), and LogMsg(e) is added only once because the second call
            // finds A tracked.
            pLogMsg.getFirstAncestorMsg().setParentMsg(vLogMsg);
         }
         else if (pAddExceptionMessage) {
            pLogMsg.getFirstAncestorMsg().setParentMsg(new LogMsg(pException));
         }

         // With more than 100 entries (101 or more before this put), every tracked message is
         // published and the map is emptied while the lock is held, so subscribers run inside this
         // lock.
         if (sExceptions.size() > 100) {
            try {
               // Il faut publier les messages qui pourraient le cas échéant trainer dans les messages
               publishMessage(new LogMsg("Too many exceptions tracked by LogMgr. Alls exceptions tracked will be published and removed.", ILogMsg.LogType.Error));
               for (ILogMsg vMsg : sExceptions.values()) {
                  xPublish(vMsg);
               }
               sExceptions.clear();
            }
            catch (Exception e) {
               // The map is cleared before publishException so that the nested xPush it triggers
               // sees an empty map and does not enter this overflow branch again.
               sExceptions.clear();
               publishException(e, "Publishing all tracked exception failed.");
            }
         }
         // The put comes after any flush, so the message being pushed is always kept even when the
         // map has just been cleared.
         sExceptions.put(pException, pLogMsg);
      }
   }

   // returns the log dispatcher of the current thread, creating it if needed
   protected static LogDispatcher xGetOrCreateCurrentThreadLogDisp() {
      // The new dispatcher is stored, so later calls on this thread and on threads started
      // afterwards reuse it.
      LogDispatcher vDisp = sThreadLogDispatcher.get();
      if (vDisp == null) {
         vDisp = new LogDispatcher();
         sThreadLogDispatcher.set(vDisp);
      }
      return vDisp;
   }

}
