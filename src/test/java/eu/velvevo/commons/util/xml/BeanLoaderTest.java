/*
 * Builds a list with BeanLoader from an inline XML document read by a namespace-aware SAX reader.
 * It then checks that a bean element, a value referring to that bean by id, and a static field
 * become the three list entries in document order.
 */
package eu.velvevo.commons.util.xml;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.core.executor.ExecutorLocal;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BeanLoaderTest {

  @Test
  void loadsBeansListsAndReferences() throws Exception {
    // The bean's class attribute reads {executorClass}, so this property must be set before
    // parsing. The finally block clears it again so later tests see no leftover value.
    SystemProps.setLocalProperty("executorClass", ExecutorLocal.class.getName());
    try {
      SAXParserFactory vFactory = SAXParserFactory.newInstance();
      vFactory.setNamespaceAware(true);
      XMLReader vReader = vFactory.newSAXParser().getXMLReader();
      BeanLoader<List<Object>> vLoader = new BeanLoader<>();
      // The loader's handler must be on the reader before parse; getLoadedObject is read only
      // after parse has returned.
      vLoader.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new StringReader("<list>"
          + "<bean class='{executorClass}' id='exec'><property name='poolSize' value='3'/>"
          + "<property name='threadNamePrefix'><value>worker-</value></property></bean>"
          + "<value refId='exec'/>"
          + "<value static-field='java.lang.Integer.MAX_VALUE'/>"
          + "</list>")));
      List<Object> vLoaded = vLoader.getLoadedObject();
      assertEquals(3, vLoaded.size());
      ExecutorLocal vExecutor = (ExecutorLocal) vLoaded.get(0);
      // refId gives the very instance built for id 'exec', not a second executor.
      assertSame(vExecutor, vLoaded.get(1));
      assertEquals(Integer.MAX_VALUE, vLoaded.get(2));
      // The name is the threadNamePrefix set from the nested value element followed by 1, for the
      // first thread this executor makes.
      assertEquals("worker-1", vExecutor.newThread(() -> {}).getName());
    } finally {
      SystemProps.setLocalProperty("executorClass", null);
    }
  }

}
