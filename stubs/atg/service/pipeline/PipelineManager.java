/*
 * Stand-in for the host's pipeline manager. It reads its chains from a definition file of the
 * stand-in's own making, beside the component on the config path:
 *
 *   <pipeline>
 *     <chain name="...">
 *       <link name="..." processor="/component/path">
 *         <transition return="1" link="..."/>
 *       </link>
 *     </chain>
 *   </pipeline>
 *
 * A chain starts at its first link. A processor's return code leads to the link that its
 * transition names; a code that the definition maps nowhere ends the chain. An exception thrown by a processor ends the chain as a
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
    int index = links.isEmpty() ? -1 : 0;
    while (index >= 0) {
      Element link = links.get(index);
      PipelineProcessor processor = (PipelineProcessor) resolveName(link.getAttribute("processor"));
      if (processor == null) {
        throw new RunProcessException("No processor " + link.getAttribute("processor") + " in chain " + pChainId, null);
      }
      int code;
      try {
        code = processor.runProcess(pParam, result);
      } catch (Exception e) {
        throw new RunProcessException("Link " + link.getAttribute("name") + " of chain " + pChainId + " failed", e);
      }
      index = nextLink(links, index, code);
    }
    return result;
  }

  int nextLink(List<Element> pLinks, int pIndex, int pCode) {
    NodeList transitions = pLinks.get(pIndex).getElementsByTagName("transition");
    for (int i = 0; i < transitions.getLength(); i++) {
      Element transition = (Element) transitions.item(i);
      if (transition.getAttribute("return").equals(String.valueOf(pCode))) {
        for (int j = 0; j < pLinks.size(); j++) {
          if (pLinks.get(j).getAttribute("name").equals(transition.getAttribute("link"))) {
            return j;
          }
        }
      }
    }
    return -1;
  }
}
