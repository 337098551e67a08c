/*
 * Spring configuration for the core package. At startup it publishes the application context to a
 * static provider and registers a blob cleanup handler. It also installs a CommonException options
 * consumer that adds details of the session returned by SessionUtil. When the default logger is at
 * debug level, it installs sleep, offer and poll timing callbacks that feed both the session
 * measures and the management statistics. Its bean methods build the shared JSON mapper, a
 * conversion service merged from all converter beans, prototype Hikari pools, a transaction
 * manager bound to the repository provider, named loggers, a log registry, the session thread pool
 * and the row saver process.
 */
package com.company.core;

import com.company.core.converter.AbstractConverter;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.MeasureType;
import com.company.core.data.SessionFactory;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.log.Log;
import com.company.core.log.LogService;
import com.company.core.log.LogServiceImpl;
import com.company.core.process.ProcessProps;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.LoggerUtils;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.product.api.transporter.CommandLineArgumentNames;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonFactoryBuilder;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.net.Inet4Address;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.support.ConversionServiceFactoryBean;
import org.springframework.core.convert.ConversionService;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.TransactionManagementConfigurer;

@Configuration
@EnableTransactionManagement
@ComponentScan("com.company.core")
@PropertySource("classpath:com/company/core/core.properties")
public class CoreConfiguration implements TransactionManagementConfigurer {

  /**
   * Upper bound on the length of a single JSON string value, passed to StreamReadConstraints in
   * objectMapper; longer string values fail to parse.
   */
  public static final int JSON_MAPPER_MAX_STRING_LENGTH = 150_000_000;

  @Autowired
  private ApplicationContext applicationContext;

  @PostConstruct
  private void init() {
    // Publishing the context first lets the static lookups used below and inside the callbacks
    // (getBean, getDefaultLogger) resolve beans.
    new ApplicationContextProvider().setApplicationContext(applicationContext);

    // Registers cleanup for blobs named by the point meta-info prefix followed by content.blob,
    // tied to PointRow rows.
    BlobCleanup.registerHandler(BlobPrefix.POINT_META_INFO.getPrefix() + "content.blob", PointRow.class, 0);

    // The consumer enriches an exception builder with the current session's context; when
    // SessionUtil returns no session, no options are added.
    CommonException.optionsConsumer(builder -> {
      SessionFactory<?, ?> sessionFactory = SessionUtil.getSession();

      if (Objects.isNull(sessionFactory)) {
        return;
      }
      var isSaaS = ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory);
      var requestId = ProtobufUtil.getRequestId(sessionFactory);
      var entryType = ProtobufUtil.getEntry(sessionFactory);
      // For repository entries on a SaaS repository, the request id is prefixed with a repository
      // id, taking the source id and falling back to the target id when the source is empty; repo
      // "r1" and request "42" give "r1(42)".
      if (Objects.equals(JavaProtocolExtender.EntryType.REPOSITORY, entryType) && isSaaS) {
        var repoId = ProtobufUtil.getSourceRepositoryId(sessionFactory);
        if (StringUtils.isEmpty(repoId)) {
          repoId = ProtobufUtil.getTargetRepositoryId(sessionFactory);
        }
        requestId = String.format("%s(%s)", repoId, requestId);
      }
      builder.setOption("request-id", requestId);
      builder.setOption("repo", RepositoryUtil.getRepositoryPath(sessionFactory));
      builder.setOption("repo-type", isSaaS ? "SaaS" : "stream");
      builder.setOption("command", sessionFactory.getCommand());
      builder.setOption("sid", sessionFactory.getId());
      // The name is added only when it differs from the session id, so the same value is not
      // reported twice.
      if (!Objects.equals(sessionFactory.getId(), sessionFactory.getName())) {
        builder.setOption("name", sessionFactory.getName());
      }
      // Type and item are optional and are set only when the session returns a cached ObjectRow or
      // PointRow.
      ObjectRow objectRow = sessionFactory.peekCachedValue(ObjectRow.class);
      if (Objects.nonNull(objectRow)) {
        builder.setOption("type", objectRow.getType());
      }
      PointRow pointRow = sessionFactory.peekCachedValue(PointRow.class);
      if (Objects.nonNull(pointRow)) {
        builder.setOption("item", pointRow.getName());
      }
      // Host resolution is wrapped in silentlyContinue, so a failed local host lookup does not
      // propagate out of the enrichment.
      ThrowableUtils.silentlyContinue(
          () -> builder.setOption("host", Inet4Address.getLocalHost().getHostAddress()), null);
    });

    // The timing callbacks are installed only if debug is enabled when init runs; changing the
    // level later neither adds nor removes them.
    if (ApplicationContextProvider.getDefaultLogger().isDebugEnabled()) {
      // The callback receives a start time in millis and a name; the name selects the session
      // MeasureType and, joined with the thread name (e.g. "x-worker-3"), names a SLEEP statistic
      // whose value is now minus start.
      ThreadUtils.initSleepCallback((start, name) -> {
        SessionFactory<?, ?> sessionFactory = SessionUtil.getSession();
        if (Objects.nonNull(sessionFactory)) {
          sessionFactory.measure(MeasureType.getByType(name))
              .calcInteractionTime(start);
        }
        String threadName = ThreadUtils.getName();
        Statistic statistic = ManagementStatistic
            .createStatistic(String.join("-", name, threadName), StatisticGroup.SLEEP);
        ManagementStatistic
            .updateStatistic(statistic, DatetimeUtils.nowMillis() - start, null);
      });
      // Same pattern as the sleep callback, recorded in the OFFER group.
      QueueUtils.initOfferCallback((start, name) -> {
        SessionFactory<?, ?> sessionFactory = SessionUtil.getSession();
        if (Objects.nonNull(sessionFactory)) {
          sessionFactory.measure(MeasureType.getByType(name))
              .calcInteractionTime(start);
        }
        String threadName = ThreadUtils.getName();
        Statistic statistic = ManagementStatistic
            .createStatistic(String.join("-", name, threadName), StatisticGroup.OFFER);
        ManagementStatistic
            .updateStatistic(statistic, DatetimeUtils.nowMillis() - start, null);
      });
      // Same pattern as the sleep callback, recorded in the POLL group.
      QueueUtils.initPollCallback((start, name) -> {
        SessionFactory<?, ?> sessionFactory = SessionUtil.getSession();
        if (Objects.nonNull(sessionFactory)) {
          sessionFactory.measure(MeasureType.getByType(name))
              .calcInteractionTime(start);
        }
        String threadName = ThreadUtils.getName();
        Statistic statistic = ManagementStatistic
            .createStatistic(String.join("-", name, threadName), StatisticGroup.POLL);
        ManagementStatistic
            .updateStatistic(statistic, DatetimeUtils.nowMillis() - start, null);
      });
    }
  }


  @Bean
  public ObjectMapper objectMapper() {
    // The parser factory carries the raised string length limit, so large JSON strings parse
    // instead of hitting the library default limit.
    JsonFactory jsonFactory = new JsonFactoryBuilder()
        .streamReadConstraints(StreamReadConstraints.builder()
            .maxStringLength(JSON_MAPPER_MAX_STRING_LENGTH).build())
        .build();
    ObjectMapper bean = new ObjectMapper(jsonFactory);
    bean.registerModule(new JodaModule());
    SimpleModule ssm = new SimpleModule();
    // HttpMethod is written as its plain name string.
    ssm.addSerializer(HttpMethod.class, new JsonSerializer<HttpMethod>() {
      @Override
      public void serialize(HttpMethod method, JsonGenerator generator, SerializerProvider provider)
          throws IOException {
        generator.writeString(method.name());
      }
    });
    bean.registerModule(ssm);
    SimpleModule dsm = new SimpleModule();
    dsm.addDeserializer(HttpMethod.class, new JsonDeserializer<HttpMethod>() {
      @Override
      public HttpMethod deserialize(JsonParser parser, DeserializationContext context)
          throws IOException {
        // Input is upper-cased before valueOf, so "get" reads as GET.
        String method = parser.getText().toUpperCase();
        return HttpMethod.valueOf(method);
      }
    });
    bean.registerModule(dsm);
    // Unknown properties are ignored, raw control characters inside strings are accepted and
    // property names match regardless of case.
    bean.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    bean.configure(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature(), true);
    bean.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
    // Date values use this pattern with no zone offset, interpreted in the JVM default zone set
    // below; null fields are omitted from output.
    bean.setDateFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"));
    bean.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    bean.setTimeZone(TimeZone.getDefault());
    return bean;
  }

  @Bean(value = "coreConversionService")
  public ConversionService conversionService() {
    ConversionServiceFactoryBean bean = new ConversionServiceFactoryBean();
    // Every AbstractConverter bean contributes the converters returned by its list(); they are
    // merged into a set, so a converter returned more than once is registered once.
    Map<String, AbstractConverter> converters = applicationContext.getBeansOfType(AbstractConverter.class);
    bean.setConverters(converters.values().stream()
        .map(converter -> ((AbstractConverter<?, ?>) converter).list())
        .flatMap(Collection::stream)
        .collect(Collectors.toSet()));
    // The factory bean builds the service in afterPropertiesSet, so it must be called before
    // getObject because this factory bean is not itself managed by Spring.
    bean.afterPropertiesSet();
    return bean.getObject();
  }

  /**
   * Prototype scope gives a new pool for each getBean call with a HikariConfig argument; Spring
   * does not run destroy methods for prototype beans, so whoever obtains a pool closes it.
   */
  @Bean(destroyMethod = "close")
  @Scope("prototype")
  public HikariDataSource dataSource(HikariConfig config) {
    return new HikariDataSource(config);
  }

  @Override
  public PlatformTransactionManager annotationDrivenTransactionManager() {
    return transactionManager();
  }

  @Bean
  public DataSourceTransactionManager transactionManager() {
    DataSourceTransactionManager bean = new DataSourceTransactionManager();
    // The repository provider bean serves as the data source; nested transactions are rejected,
    // and a failed commit triggers a rollback.
    bean.setDataSource(ApplicationContextProvider.getBean(RepositoryProvider.class));

    bean.setNestedTransactionAllowed(false);
    bean.setRollbackOnCommitFailure(true);
    return bean;
  }

  @Bean(value = "activityLogger")
  public Logger getActivityLogger() {
    // Activity logging follows the default logger's debug level, while the error and
    // ignored-exception loggers pass true unconditionally.
    return LoggerUtils
        .initLogger("all_handler_activities", ApplicationContextProvider.getDefaultLogger().isDebugEnabled());
  }

  @Bean(value = "errorLogger")
  public Logger getErrorLogger() {
    return LoggerUtils.initLogger("all_handler_errors", true);
  }

  @Bean(value = "ignoredExceptionsLogger")
  public Logger getIgnoredExceptionsLogger() {
    return LoggerUtils.initLogger("ignored_exceptions", true);
  }

  @Bean
  public LogService logService() {
    LogService logService = new LogServiceImpl();
    // Every Log bean in the context is registered with the new service.
    Map<String, Log> logs = applicationContext.getBeansOfType(Log.class);
    for (Log<?> log : logs.values()) {
      logService.addLog(log);
    }
    return logService;
  }

  @Bean(name = "sessionFactoryExecutorService", destroyMethod = "shutdown")
  public ExecutorService executorService() {
    // The pool holds 35 threads per configured job handler thread; with the default of 10 that is
    // 350 threads.
    final int size = CommonUtils
        .readIntegerCommandLineArgument(CommandLineArgumentNames.ARGUMENT_NAME.JOB_HANDLER_MAX_THREAD_NUMBER.name(), 10)
        * 35;
    final AtomicInteger index = new AtomicInteger(0);
    ApplicationContextProvider.getDefaultLogger().info("SessionFactory thread pool size {}", size);
    // Threads are named session-factory-thread-1, -2 and so on, and are daemons so they do not
    // keep the JVM alive.
    return Executors.newFixedThreadPool(size, run -> {
      Thread thread = new Thread(new ThreadGroup("session-factory-thread"), run,
          "session-factory-thread-" + index.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    });
  }

  @Bean
  public RowSaverProcess rowSaverProcess() {
    // Rows are polled with a 5-second timeout and saved in packs of up to 100 by at most 4
    // workers.
    return new RowSaverProcess(ApplicationContextProvider.getDefaultLogger(), ProcessProps
        .create(10000)
        .setPollTimeoutMillis(5L * Constants.MILLIS_IN_SECOND)
        .setMaxPackSize(100)
        .setOverloadThreshold(3)
        .setMaxWorkerCount(4));
  }

}
