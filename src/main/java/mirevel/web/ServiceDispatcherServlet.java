/*
 * Runs the transaction named in a request URL ending in ".dow" and forwards to a page that the
 * transaction chooses. doPost takes the name from the URL. callService then turns the request form
 * into an element tree, adds the request URL and numbers the message from a sequence. It hands the
 * transaction container a RunnableFilter, which sets up the message context before the transaction
 * runs. Afterwards the filter turns the resulting tree into nested maps under the "ETF" request
 * attribute and forwards to the path stored as "MSG.WSO".
 */
package mirevel.web;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Attribute;
import org.dom4j.Element;

import mirevel.RunnableFilter;
import mirevel.app.IApp;
import mirevel.context.Context;
import mirevel.core.Stage;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;
import mirevel.engine.module.IMsgLogFactory;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.log.ILog;
import mirevel.log.Loggers;
import mirevel.log.MixedLogHandler;
import mirevel.log.TdFileHandler;
import mirevel.log.TdLogger;
import mirevel.service.SqnService;
import mirevel.util.ResourceLocator;

/**
 * 处理以.dow结尾的请求：以请求路径中的名字调用相应的交易，
 * 完成后将结果放入请求属性ETF，并转发到MSG.WSO指定的页面。
 */
public class ServiceDispatcherServlet extends HttpServlet { 
    private static final long serialVersionUID = -5946320795697008004L;
    ILog logger;
    IApp app;
    /**
     * Set only by createLogger outside the TOOL stage and passed to every per-message logger, so
     * in the TOOL stage those loggers receive null.
     */
    private TdFileHandler errLogHandler;
    /**
     * Field initializers run before the constructor body, so createLogger already sees "INFO"; the
     * same level is used for the servlet logger and for each per-message logger.
     */
    private String log_level="INFO";
    public ServiceDispatcherServlet(IApp app) {
        this.app=app;
        // Must follow the assignment of app, because createLogger looks up Stage and
        // ResourceLocator through it.
        logger = createLogger();
    }
    
    protected String getService(String url) {
        int idx1 = url.lastIndexOf("/");
        int idx2 = url.lastIndexOf(".dow");
        if (idx1 == -1)
            return null;
        if (idx2 != -1)
            return url.substring(idx1 + 1, idx2);
        return null;
    }
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET and POST take the same path.
        doPost(req,resp);
    }
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String url = req.getRequestURL().toString();
        String service = getService(url);
        // For URLs without a ".dow" name nothing is written to the response here.
        if (service != null)
            callService(req, resp, service);
    }
    private void callService(final HttpServletRequest req, final HttpServletResponse resp, String service) throws ServletException {
        if (service == null)
            throw new ServletException("service can't empty");
        try {
            final TdWeb2Element form2element = new TdWeb2Element(app);
            final Element etf = form2element.form2Etf(req);
            Element reqUrl = etf.addElement("REQURL");
            reqUrl.setText(req.getRequestURL().toString());
            final SqnService sqn = app.getInstance(SqnService.class);
            // The sequence key is the application name plus ".WEB", so each application numbers
            // its web messages separately.
            long msgid = sqn.getSqn(app.getName() + ".WEB");
            // Zero-pads the number to 13 digits, e.g. 42 becomes "WEB0000000000042".
            final String logName=String.format("WEB%013d", msgid);

            final TdTransContainer container = app.getInstance(TdTransContainer.class);
            // The container wraps the named transaction and passes it to this filter as r, so the
            // filter decides what runs before and after it.
            container.serviceRunner(service, new RunnableFilter() {
                
                @Override
                public void run(Runnable r) {
                    logger.info("交易%s开始!", logName);
                    // The message context must be begun before Msg.getMessageId is read for the
                    // per-message logger.
                    Msg.BEGIN(logName, app.getName(), "WEB");
                    
                    Etf.push(etf);
                    Msg.setTmp("MSG", new HashMap<String,String>());
                    ILog msgLogger = getMsgLogger(Msg.getMessageId());

                    // Seeds the per-message logger into Context before r runs, so the transaction
                    // logs under this message's id.
                    Context.seed(ILog.class, msgLogger);
                    try {
                        r.run();
                        Map etf1 = new HashMap();
                        // Reads the top of the Etf stack after the transaction, which holds the
                        // tree pushed before it ran.
                        etf2Map(Etf.peek(), etf1);
                        req.setAttribute("ETF",etf1);
                        String forward=(String)Msg.getTmp("MSG.WSO");
                        logger.info("交易%s完成!", logName);
                        req.getRequestDispatcher(forward).forward(req, resp);
                    } catch (Throwable t) {
                        if (logName != null) {
                            logger.error(t, "交易%s执行出错!", logName);
                        }
                        // Unchecked throwables are rethrown as they are and checked ones are
                        // wrapped in a RuntimeException; the outer catch then wraps either one in
                        // a ServletException.
                        throw Throwables.propagate(t);
                    }
                }
                
                private void response(Map map) {
                    String forward=(String)map.get("WSO");
                    if(forward!=null) {
                        try {
                            req.getRequestDispatcher(forward).forward(req, resp);
                        } catch (ServletException e1) {
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    String redirectPage=(String)map.get("RDT");
                    if(redirectPage!=null) {
                        try {
                            resp.sendRedirect(redirectPage);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                // 将元素树转换为嵌套的Map：属性以"元素名_ATTR_属性名"为键，子元素列表以元素名为键
                public void etf2Map(Element root,Map map) {
                    List<Attribute> attrs=root.attributes();
                    for(Attribute attr:attrs) {
                        map.put(root.getName()+"_ATTR_"+attr.getName(), attr.getValue());
                    }
                    List elements=root.elements();
                    // A leaf stores its text under its own name, e.g. <NAME>abc</NAME> gives
                    // {"NAME":"abc"}, next to any attribute keys already added.
                    if(elements.size()==0) {
                        map.put(root.getName(),root.getText());
                        return;
                    }
                    List list=new ArrayList();
                    for(Iterator it=elements.iterator();it.hasNext();) {
                        Map  map2=new HashMap();
                        Element elem=(Element)it.next();
                        // Renames the child in the element tree itself, so keys below the root are
                        // upper-case while the root keeps its name. Attribute names keep their
                        // case.
                        elem.setName(elem.getName().toUpperCase());
                        etf2Map(elem,map2);
                        list.add(map2);
                    }
                    // Repeated child names each get their own map in document order. An element
                    // with children maps to this list and its own text is dropped.
                    map.put(root.getName(),list);
                }
            }).run();
        } catch (Throwable e) {
            throw new ServletException(e);
        }
    }
    
    private ILog createLogger() {
        Stage stage=app.getInstance(Stage.class);
        // In the TOOL stage output goes to the console and no file handlers are created.
        if(stage==Stage.TOOL) {
            return Loggers.consoleLogger("web",log_level);
        }
        ResourceLocator res=app.getInstance(ResourceLocator.class);
        String trcpath=res.getFile("trc/web.trc").getAbsolutePath();
        String logpath=res.getFile("log/web.log").getAbsolutePath();
        TdFileHandler trcHandler=new TdFileHandler(trcpath);
        errLogHandler=new TdFileHandler(logpath);
        // Joins the trace handler for trc/web.trc and the error handler for log/web.log under one
        // logger.
        return new TdLogger("channel_web",Loggers.toLevel(log_level),new MixedLogHandler(trcHandler,errLogHandler) );
    }
    
    protected ILog getMsgLogger(String messageId) {
        IMsgLogFactory logFactory=app.getInstance(IMsgLogFactory.class);
        // Gives each message a logger bound to its id that shares this servlet's error file
        // handler.
        return logFactory.createMsgLogger(errLogHandler, messageId, log_level);
    }
}
