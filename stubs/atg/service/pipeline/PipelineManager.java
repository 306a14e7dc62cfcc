/*
 * Stand-in for the host's pipeline manager. It reads its chains from a definition file of the
 * stand-in's own making, beside the component on the config path:
 *
 *   <pipeline>
 *     <chain name="...">
 *       <link name="..." processor="/component/path"/>
 *     </chain>
 *   </pipeline>
 *
 * A chain runs its links in order. An exception thrown by a processor ends the chain as a
 * RunProcessException whose cause it is.
 */
package atg.service.pipeline;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PipelineManager extends GenericService {
  String mDefinitionFile;
  Map<String, List<Element>> mChains = new LinkedHashMap<String, List<Element>>();

  public void setDefinitionFile(String pDefinitionFile) {
    mDefinitionFile = pDefinitionFile;
  }

  public String getDefinitionFile() {
    return mDefinitionFile;
  }

  public void doStartService() throws ServiceException {
    File file = getNucleus().findConfigFile(getAbsoluteName(), getDefinitionFile());
    if (file == null) {
      throw new ServiceException("No pipeline definition " + getDefinitionFile());
    }
    try {
      NodeList chains = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("chain");
      for (int i = 0; i < chains.getLength(); i++) {
        Element chain = (Element) chains.item(i);
        List<Element> links = new ArrayList<Element>();
        NodeList linkNodes = chain.getElementsByTagName("link");
        for (int j = 0; j < linkNodes.getLength(); j++) {
          links.add((Element) linkNodes.item(j));
        }
        mChains.put(chain.getAttribute("name"), links);
      }
    } catch (Exception e) {
      throw new ServiceException("Cannot read pipeline definition " + file, e);
    }
  }

  public boolean chainExists(String pChainId) {
    return mChains.containsKey(pChainId);
  }

  public PipelineResult runProcess(String pChainId, Object pParam) throws RunProcessException {
    List<Element> links = mChains.get(pChainId);
    if (links == null) {
      throw new RunProcessException("No pipeline chain " + pChainId, null);
    }
    PipelineResult result = new PipelineResult();
    for (Element link : links) {
      PipelineProcessor processor = (PipelineProcessor) resolveName(link.getAttribute("processor"));
      if (processor == null) {
        throw new RunProcessException("No processor " + link.getAttribute("processor") + " in chain " + pChainId, null);
      }
      try {
        processor.runProcess(pParam, result);
      } catch (Exception e) {
        throw new RunProcessException("Link " + link.getAttribute("name") + " of chain " + pChainId + " failed", e);
      }
    }
    return result;
  }
}
