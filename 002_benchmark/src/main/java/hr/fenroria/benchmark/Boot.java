/*
 * Builds a Revenj ServiceLocator for the benchmark model. The static configure methods load
 * optional settings from a local revenj.properties file. They pass Revenj.setup a JDBC connection
 * factory and a single Boot instance as the only aspect. configure(Container) reads column
 * metadata from the database into one list, which all table converters share. It then registers
 * converters, repositories and Jinq query mappings against the container and one shared
 * JinqMetaModel. The Properties object is shared state: the same instance supplies JDBC connection
 * settings and, once resolved from the container, the namespace check and update.
 */
package hr.fenroria.benchmark;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.revenj.Revenj;
import org.revenj.extensibility.Container;
import org.revenj.extensibility.SystemAspect;
import org.revenj.patterns.Generic;
import org.revenj.patterns.ServiceLocator;
import org.revenj.postgres.ObjectConverter;
import org.revenj.postgres.QueryProvider;
import org.revenj.postgres.jinq.JinqMetaModel;
import org.revenj.postgres.jinq.RevenjQueryProvider;
import org.revenj.postgres.jinq.transform.MetamodelUtil;

/**
 * Boot is the only SystemAspect given to Revenj.setup. Its configure(Container) registers every
 * converter, repository and query mapping for the hr.fenroria.benchmark model.
 */
public class Boot implements SystemAspect {
	/**
	 * Looks for revenj.properties relative to the process working directory. When that path is
	 * missing or is a directory, the Properties stay empty and setup continues with no driver
	 * options and no namespace.
	 */
	public static ServiceLocator configure(String connectionString) throws IOException {
		Properties props = new Properties();
		File file = new File("revenj.properties");
		// Both checks are needed: exists() alone would let a directory through, and new FileReader
		// on a directory throws.
		if (file.exists() && file.isFile()) {
			// try-with-resources closes the reader even when load fails, and the IOException
			// propagates to the caller. FileReader decodes with the JVM default charset, so
			// non-ASCII values depend on the platform.
			try (FileReader reader = new FileReader(file)) {
				props.load(reader);
			}
		}
		// A missing file and an empty file behave the same here, because an empty Properties is
		// passed on in both cases.
		return configure(connectionString, props);
	}

	/**
	 * The same props object goes to DriverManager as connection properties and to Revenj.setup as
	 * configuration, so keys like user and password and the namespace key live side by side.
	 */
	public static ServiceLocator configure(String connectionString, Properties props) throws IOException {
		// The lambda is a connection factory that ignores its argument. Each call opens a fresh
		// connection with the same URL and properties, and no connection is cached here.
		return Revenj.setup(p -> {
			try {
				// A bad URL or rejected credentials fail only when a connection is first
				// requested, not while this method runs.
				return DriverManager.getConnection(connectionString, props);
			} catch (SQLException e) {
				// The lambda cannot throw a checked SQLException, so the exception is wrapped
				// unchanged in a RuntimeException and keeps its cause.
				throw new RuntimeException(e);
			}
		}, props, Optional.empty(), Collections.singletonList(new Boot()).iterator());
	}

	/**
	 * Runs in four phases, in this order: namespace check, loading column metadata, registering
	 * converters and infrastructure, then per-type configure calls with data sources, properties
	 * and repositories. Metadata must be loaded first because every table converter takes the
	 * filled list in its constructor. If the query fails, the method throws before any container
	 * registration happens.
	 */
	public void configure(Container container) throws IOException {
		// One list is filled once and handed to every converter below except CurrencyConverter,
		// which is built without it. A converter sees whatever rows load_type_info returned, and
		// the list is empty if that function returns no rows.
		List<ObjectConverter.ColumnInfo> columnInfo = new ArrayList<>();
		// The Properties resolved here are modified in place by setProperty, so any other holder
		// of this instance sees the namespace afterwards.
		Properties props = container.resolve(Properties.class);
		String nsp = props.getProperty("namespace");
		// A null namespace or exactly "hr.fenroria.benchmark" is accepted. Any other value aborts
		// before the database is queried or anything is registered.
		if (!(nsp == null || "hr.fenroria.benchmark".equals(nsp)))
			throw new IOException("Different namespace already defined in Properties file. Trying to add namespace=hr.fenroria.benchmark. Found: " + nsp);
		// This runs before the database query, so the namespace stays set even if loading metadata
		// then fails. Because the check accepts the value it writes, calling configure again with
		// the same Properties passes the check.
		props.setProperty("namespace", "hr.fenroria.benchmark");
		// column metadata used by the converters
		try (java.sql.Connection conn = container.resolve(java.sql.Connection.class);
			java.sql.PreparedStatement ps = conn.prepareStatement("SELECT * FROM \"-NGS-\".load_type_info()");
			java.sql.ResultSet rs = ps.executeQuery()) {
			// The loop turns each result row into one ColumnInfo. Under JDBC rules a SQL NULL
			// becomes null from getString, 0 from getShort and false from getBoolean, so those
			// columns carry no null marker. The connection resolved from the container is closed
			// by the enclosing try-with-resources along with the statement and result set.
			while (rs.next()) {
				columnInfo.add(new ObjectConverter.ColumnInfo(rs.getString("type_schema"), rs.getString("type_name"),
					rs.getString("column_name"), rs.getString("column_schema"), rs.getString("column_type"),
					rs.getShort("column_index"), rs.getBoolean("is_not_null"), rs.getBoolean("is_ngs_generated")));
			}
		} catch (SQLException ex) {
			// The SQLException is wrapped so the method keeps its IOException signature, and the
			// original stays available as the cause.
			throw new IOException(ex);
		}

		// A single metamodel instance is used throughout. The query provider is built with the
		// same object that the later registerEnum, registerDataSource and registerProperty calls
		// fill.
		JinqMetaModel metamodelUtil = new JinqMetaModel();
		// The container registers itself as the ServiceLocator, so components asking for a locator
		// get this container.
		container.registerInstance(ServiceLocator.class, container, false);
		// Registering the same instance as MetamodelUtil lets other components resolve the
		// mappings built further down.
		container.registerInstance(MetamodelUtil.class, metamodelUtil, false);
		container.registerInstance(QueryProvider.class, new RevenjQueryProvider(metamodelUtil), false);
		// Every converter is registered twice: once under its concrete class, and once under
		// ObjectConverter of its model type. The anonymous Generic subclass captures the full
		// parameterized type, so lookups by ObjectConverter<Currency> match. Only this converter
		// is constructed without column metadata.
		hr.fenroria.benchmark.Complex.converters.CurrencyConverter hr$ngs$benchmark$Complex$Currency = new hr.fenroria.benchmark.Complex.converters.CurrencyConverter();
		container.register(hr$ngs$benchmark$Complex$Currency);
		container.registerInstance(new Generic<ObjectConverter<hr.fenroria.benchmark.Complex.Currency>>(){}.type, hr$ngs$benchmark$Complex$Currency, false);
		// Both ComplexObjects and ComplexRelations have classes named BankScrape, Account and
		// Transaction, and the Standard packages both have Invoice and Item. Because of this,
		// every type and local variable here is written with its full package path rather than
		// imported.
		hr.fenroria.benchmark.ComplexObjects.converters.BankScrapeConverter hr$ngs$benchmark$ComplexObjects$BankScrape = new hr.fenroria.benchmark.ComplexObjects.converters.BankScrapeConverter(columnInfo);
		container.register(hr$ngs$benchmark$ComplexObjects$BankScrape);
		container.registerInstance(new Generic<ObjectConverter<hr.fenroria.benchmark.ComplexObjects.BankScrape>>(){}.type, hr$ngs$benchmark$ComplexObjects$BankScrape, false);
		hr.fenroria.benchmark.ComplexObjects.converters.AccountConverter hr$ngs$benchmark$ComplexObjects$Account = new hr.fenroria.benchmark.ComplexObjects.converters.AccountConverter(columnInfo);
		container.register(hr$ngs$benchmark$ComplexObjects$Account);
		container.registerInstance(new Generic<ObjectConverter<hr.fenroria.benchmark.ComplexObjects.Account>>(){}.type, hr$ngs$benchmark$ComplexObjects$Account, false);
		hr.fenroria.benchmark.ComplexObjects.converters.TransactionConverter hr$ngs$benchmark$ComplexObjects$Transaction = new hr.fenroria.benchmark.ComplexObjects.converters.TransactionConverter(columnInfo);
		container.register(hr$ngs$benchmark$ComplexObjects$Transaction);
		container.registerInstance(new Generic<ObjectConverter<hr.fenroria.benchmark.ComplexObjects.Transaction>>(){}.type, hr$ngs$benchmark$ComplexObjects$Transaction, false);
		// This is the same three-step pattern as above, for the ComplexRelations types, which get
		// separate converter instances that share the same column list.
		hr.fenroria.benchmark.ComplexRelations.converters.BankScrapeConverter hr$ngs$benchmark$ComplexRelations$BankScrape = new hr.fenroria.benchmark.ComplexRelations.converters.BankScrapeConverter(columnInfo);
		container.register(hr$ngs$benchmark$ComplexRelations$BankScrape);
		container.registerInstance(new Generic<ObjectConverter<hr.fenroria.benchmark.ComplexRelations.BankScrape>>(){}.type, hr$ngs$benchmark$ComplexRelations$BankScrape, false);
		hr.fenroria.benchmark.ComplexRelations.converters.AccountConverter hr$ngs$benchmark$ComplexRelations$Account = new hr.fenroria.benchmark.ComplexRelations.converters.AccountConverter(columnInfo);
		container.register(hr$ngs$benchmark$ComplexRelations$Account);
		container.registerInstance(new Generic<ObjectConverter<hr.fenroria.benchmark.ComplexRelations.Account>>(){}.type, hr$ngs$benchmark$ComplexRelations$Account, false);
		hr.fenroria.benchmark.ComplexRelations.converters.TransactionConverter hr$ngs$benchmark$ComplexRelations$Transaction = new hr.fenroria.benchmark.ComplexRelations.converters.TransactionConverter(columnInfo);
		container.register(hr$ngs$benchmark$ComplexRelations$Transaction);
		container.registerInstance(new Generic<ObjectConverter<hr.fenroria.benchmark.ComplexRelations.Transaction>>(){}.type, hr$ngs$benchmark$ComplexRelations$Transaction, false);
		// Same pattern for Simple.Post. Each model type has exactly one converter instance, and
		// that instance is used both for the container registrations and for the configure call
		// further down.
		hr.fenroria.benchmark.Simple.converters.PostConverter hr$ngs$benchmark$Simple$Post = new hr.fenroria.benchmark.Simple.converters.PostConverter(columnInfo);
		container.register(hr$ngs$benchmark$Simple$Post);
		container.registerInstance(new Generic<ObjectConverter<hr.fenroria.benchmark.Simple.Post>>(){}.type, hr$ngs$benchmark$Simple$Post, false);
		// Same pattern for StandardObjects.Invoice and Item, and next for their StandardRelations
		// counterparts.
		hr.fenroria.benchmark.StandardObjects.converters.InvoiceConverter hr$ngs$benchmark$StandardObjects$Invoice = new hr.fenroria.benchmark.StandardObjects.converters.InvoiceConverter(columnInfo);
		container.register(hr$ngs$benchmark$StandardObjects$Invoice);
		container.registerInstance(new Generic<ObjectConverter<hr.fenroria.benchmark.StandardObjects.Invoice>>(){}.type, hr$ngs$benchmark$StandardObjects$Invoice, false);
		hr.fenroria.benchmark.StandardObjects.converters.ItemConverter hr$ngs$benchmark$StandardObjects$Item = new hr.fenroria.benchmark.StandardObjects.converters.ItemConverter(columnInfo);
		container.register(hr$ngs$benchmark$StandardObjects$Item);
		container.registerInstance(new Generic<ObjectConverter<hr.fenroria.benchmark.StandardObjects.Item>>(){}.type, hr$ngs$benchmark$StandardObjects$Item, false);
		hr.fenroria.benchmark.StandardRelations.converters.InvoiceConverter hr$ngs$benchmark$StandardRelations$Invoice = new hr.fenroria.benchmark.StandardRelations.converters.InvoiceConverter(columnInfo);
		container.register(hr$ngs$benchmark$StandardRelations$Invoice);
		container.registerInstance(new Generic<ObjectConverter<hr.fenroria.benchmark.StandardRelations.Invoice>>(){}.type, hr$ngs$benchmark$StandardRelations$Invoice, false);
		hr.fenroria.benchmark.StandardRelations.converters.ItemConverter hr$ngs$benchmark$StandardRelations$Item = new hr.fenroria.benchmark.StandardRelations.converters.ItemConverter(columnInfo);
		container.register(hr$ngs$benchmark$StandardRelations$Item);
		container.registerInstance(new Generic<ObjectConverter<hr.fenroria.benchmark.StandardRelations.Item>>(){}.type, hr$ngs$benchmark$StandardRelations$Item, false);
		
		// The Currency enum maps to the SQL type "Complex"."Currency". The double quotes keep the
		// identifiers case-sensitive in PostgreSQL, so the casing must match the database exactly.
		metamodelUtil.registerEnum(hr.fenroria.benchmark.Complex.Currency.class, "\"Complex\".\"Currency\"");
		
		// The per-converter configure calls start only after all eleven converters and the
		// metamodel are registered, and they run in the same order as the registrations. After
		// each call, the type's data source and column mappings are added.
		hr$ngs$benchmark$ComplexObjects$BankScrape.configure(container);
		// In ComplexObjects only BankScrape maps to an _entity source and gets a URI property and
		// repositories. Account and Transaction here map to plain "Account" and "Transaction"
		// names and receive property mappings only.
		metamodelUtil.registerDataSource(hr.fenroria.benchmark.ComplexObjects.BankScrape.class, "\"ComplexObjects\".\"BankScrape_entity\"");
		// registerProperty links a getter name, given as a string, to a quoted column. A getter
		// renamed on the model class without updating this string leaves the old name mapped.
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.BankScrape.class, "getURI", "\"URI\"");
		// The repository is registered under its concrete class. It is also registered as a
		// factory, the constructor reference, under SearchableRepository and Repository of
		// BankScrape, and further down under PersistableRepository.
		container.register(hr.fenroria.benchmark.ComplexObjects.repositories.BankScrapeRepository.class);
		container.registerFactory(new Generic<org.revenj.patterns.SearchableRepository<hr.fenroria.benchmark.ComplexObjects.BankScrape>>(){}.type, hr.fenroria.benchmark.ComplexObjects.repositories.BankScrapeRepository::new, false);
		container.registerFactory(new Generic<org.revenj.patterns.Repository<hr.fenroria.benchmark.ComplexObjects.BankScrape>>(){}.type, hr.fenroria.benchmark.ComplexObjects.repositories.BankScrapeRepository::new, false);
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.BankScrape.class, "getId", "\"id\"");
		// Account and Transaction are mapped only as properties of their parents through the
		// getAccounts and getTransactions collection getters, since no repository is registered
		// for them.
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.BankScrape.class, "getAccounts", "\"accounts\"");
		hr$ngs$benchmark$ComplexObjects$Account.configure(container);
		metamodelUtil.registerDataSource(hr.fenroria.benchmark.ComplexObjects.Account.class, "\"ComplexObjects\".\"Account\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.Account.class, "getBalance", "\"balance\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.Account.class, "getNumber", "\"number\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.Account.class, "getName", "\"name\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.Account.class, "getNotes", "\"notes\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.Account.class, "getTransactions", "\"transactions\"");
		hr$ngs$benchmark$ComplexObjects$Transaction.configure(container);
		metamodelUtil.registerDataSource(hr.fenroria.benchmark.ComplexObjects.Transaction.class, "\"ComplexObjects\".\"Transaction\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.Transaction.class, "getDate", "\"date\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.Transaction.class, "getDescription", "\"description\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.Transaction.class, "getCurrency", "\"currency\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.Transaction.class, "getAmount", "\"amount\"");
		hr$ngs$benchmark$ComplexRelations$BankScrape.configure(container);
		// ComplexRelations mirrors ComplexObjects but maps to _entity sources and registers getURI
		// on Account and Transaction as well as on BankScrape.
		metamodelUtil.registerDataSource(hr.fenroria.benchmark.ComplexRelations.BankScrape.class, "\"ComplexRelations\".\"BankScrape_entity\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.BankScrape.class, "getURI", "\"URI\"");
		container.register(hr.fenroria.benchmark.ComplexRelations.repositories.BankScrapeRepository.class);
		container.registerFactory(new Generic<org.revenj.patterns.SearchableRepository<hr.fenroria.benchmark.ComplexRelations.BankScrape>>(){}.type, hr.fenroria.benchmark.ComplexRelations.repositories.BankScrapeRepository::new, false);
		container.registerFactory(new Generic<org.revenj.patterns.Repository<hr.fenroria.benchmark.ComplexRelations.BankScrape>>(){}.type, hr.fenroria.benchmark.ComplexRelations.repositories.BankScrapeRepository::new, false);
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.BankScrape.class, "getId", "\"id\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.BankScrape.class, "getAccounts", "\"accounts\"");
		// Account and Transaction in ComplexRelations get data sources and URI mappings but, like
		// their ComplexObjects counterparts, no repository registrations.
		hr$ngs$benchmark$ComplexRelations$Account.configure(container);
		metamodelUtil.registerDataSource(hr.fenroria.benchmark.ComplexRelations.Account.class, "\"ComplexRelations\".\"Account_entity\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Account.class, "getURI", "\"URI\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Account.class, "getBalance", "\"balance\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Account.class, "getNumber", "\"number\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Account.class, "getName", "\"name\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Account.class, "getNotes", "\"notes\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Account.class, "getTransactions", "\"transactions\"");
		hr$ngs$benchmark$ComplexRelations$Transaction.configure(container);
		metamodelUtil.registerDataSource(hr.fenroria.benchmark.ComplexRelations.Transaction.class, "\"ComplexRelations\".\"Transaction_entity\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Transaction.class, "getURI", "\"URI\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Transaction.class, "getDate", "\"date\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Transaction.class, "getDescription", "\"description\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Transaction.class, "getCurrency", "\"currency\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Transaction.class, "getAmount", "\"amount\"");
		hr$ngs$benchmark$Simple$Post.configure(container);
		// Simple.Post is the only Simple type, and it gets the full set of registrations: data
		// source, URI, repository, and id, title and created properties.
		metamodelUtil.registerDataSource(hr.fenroria.benchmark.Simple.Post.class, "\"Simple\".\"Post_entity\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.Simple.Post.class, "getURI", "\"URI\"");
		container.register(hr.fenroria.benchmark.Simple.repositories.PostRepository.class);
		container.registerFactory(new Generic<org.revenj.patterns.SearchableRepository<hr.fenroria.benchmark.Simple.Post>>(){}.type, hr.fenroria.benchmark.Simple.repositories.PostRepository::new, false);
		container.registerFactory(new Generic<org.revenj.patterns.Repository<hr.fenroria.benchmark.Simple.Post>>(){}.type, hr.fenroria.benchmark.Simple.repositories.PostRepository::new, false);
		metamodelUtil.registerProperty(hr.fenroria.benchmark.Simple.Post.class, "getId", "\"id\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.Simple.Post.class, "getTitle", "\"title\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.Simple.Post.class, "getCreated", "\"created\"");
		hr$ngs$benchmark$StandardObjects$Invoice.configure(container);
		// Of the two Standard packages, only Invoice has repositories. Item is reached through
		// getItems.
		metamodelUtil.registerDataSource(hr.fenroria.benchmark.StandardObjects.Invoice.class, "\"StandardObjects\".\"Invoice_entity\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Invoice.class, "getURI", "\"URI\"");
		container.register(hr.fenroria.benchmark.StandardObjects.repositories.InvoiceRepository.class);
		container.registerFactory(new Generic<org.revenj.patterns.SearchableRepository<hr.fenroria.benchmark.StandardObjects.Invoice>>(){}.type, hr.fenroria.benchmark.StandardObjects.repositories.InvoiceRepository::new, false);
		container.registerFactory(new Generic<org.revenj.patterns.Repository<hr.fenroria.benchmark.StandardObjects.Invoice>>(){}.type, hr.fenroria.benchmark.StandardObjects.repositories.InvoiceRepository::new, false);
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Invoice.class, "getNumber", "\"number\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Invoice.class, "getItems", "\"items\"");
		hr$ngs$benchmark$StandardObjects$Item.configure(container);
		// StandardObjects.Item maps to plain "Item" with no URI, while StandardRelations.Item
		// below maps to "Item_entity" and has a URI. This is the same split as in the Complex
		// packages.
		metamodelUtil.registerDataSource(hr.fenroria.benchmark.StandardObjects.Item.class, "\"StandardObjects\".\"Item\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Item.class, "getProduct", "\"product\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Item.class, "getCost", "\"cost\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Item.class, "getQuantity", "\"quantity\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Item.class, "getTaxGroup", "\"taxGroup\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Item.class, "getDiscount", "\"discount\"");
		hr$ngs$benchmark$StandardRelations$Invoice.configure(container);
		metamodelUtil.registerDataSource(hr.fenroria.benchmark.StandardRelations.Invoice.class, "\"StandardRelations\".\"Invoice_entity\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Invoice.class, "getURI", "\"URI\"");
		container.register(hr.fenroria.benchmark.StandardRelations.repositories.InvoiceRepository.class);
		container.registerFactory(new Generic<org.revenj.patterns.SearchableRepository<hr.fenroria.benchmark.StandardRelations.Invoice>>(){}.type, hr.fenroria.benchmark.StandardRelations.repositories.InvoiceRepository::new, false);
		container.registerFactory(new Generic<org.revenj.patterns.Repository<hr.fenroria.benchmark.StandardRelations.Invoice>>(){}.type, hr.fenroria.benchmark.StandardRelations.repositories.InvoiceRepository::new, false);
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Invoice.class, "getNumber", "\"number\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Invoice.class, "getItems", "\"items\"");
		hr$ngs$benchmark$StandardRelations$Item.configure(container);
		metamodelUtil.registerDataSource(hr.fenroria.benchmark.StandardRelations.Item.class, "\"StandardRelations\".\"Item_entity\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Item.class, "getURI", "\"URI\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Item.class, "getProduct", "\"product\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Item.class, "getCost", "\"cost\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Item.class, "getQuantity", "\"quantity\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Item.class, "getTaxGroup", "\"taxGroup\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Item.class, "getDiscount", "\"discount\"");
		// PersistableRepository bindings exist only for the five types that received repositories
		// above: both BankScrape types, Post, and both Invoice types. They reuse the same
		// constructor references.
		container.registerFactory(new Generic<org.revenj.patterns.PersistableRepository<hr.fenroria.benchmark.ComplexObjects.BankScrape>>(){}.type, hr.fenroria.benchmark.ComplexObjects.repositories.BankScrapeRepository::new, false);
		container.registerFactory(new Generic<org.revenj.patterns.PersistableRepository<hr.fenroria.benchmark.ComplexRelations.BankScrape>>(){}.type, hr.fenroria.benchmark.ComplexRelations.repositories.BankScrapeRepository::new, false);
		container.registerFactory(new Generic<org.revenj.patterns.PersistableRepository<hr.fenroria.benchmark.Simple.Post>>(){}.type, hr.fenroria.benchmark.Simple.repositories.PostRepository::new, false);
		container.registerFactory(new Generic<org.revenj.patterns.PersistableRepository<hr.fenroria.benchmark.StandardObjects.Invoice>>(){}.type, hr.fenroria.benchmark.StandardObjects.repositories.InvoiceRepository::new, false);
		container.registerFactory(new Generic<org.revenj.patterns.PersistableRepository<hr.fenroria.benchmark.StandardRelations.Invoice>>(){}.type, hr.fenroria.benchmark.StandardRelations.repositories.InvoiceRepository::new, false);
		
		// These are the key columns of the ComplexRelations and StandardRelations child types:
		// parent identifiers plus an Index position. Quoted names are case-sensitive, so "Index"
		// and "BankScrapeid" must match the database casing exactly.
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Account.class, "getBankScrapeid", "\"BankScrapeid\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Account.class, "getIndex", "\"Index\"");
		// Transaction carries both parent key parts, AccountBankScrapeid and AccountIndex, plus
		// its own Index. Queries on these getters translate to the three quoted columns.
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Transaction.class, "getAccountBankScrapeid", "\"AccountBankScrapeid\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Transaction.class, "getAccountIndex", "\"AccountIndex\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.Transaction.class, "getIndex", "\"Index\"");
		// StandardRelations.Item is keyed by its invoice number plus its own Index.
		// StandardObjects.Item gets no such columns.
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Item.class, "getInvoicenumber", "\"Invoicenumber\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Item.class, "getIndex", "\"Index\"");
		// The remaining scalar columns of the two BankScrape roots are registered with identical
		// lists, one per schema. A column added to only one model needs its own line in that
		// model's list.
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.BankScrape.class, "getWebsite", "\"website\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.BankScrape.class, "getAt", "\"at\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.BankScrape.class, "getInfo", "\"info\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.BankScrape.class, "getExternalId", "\"externalId\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.BankScrape.class, "getRanking", "\"ranking\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.BankScrape.class, "getTags", "\"tags\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexObjects.BankScrape.class, "getCreatedAt", "\"createdAt\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.BankScrape.class, "getWebsite", "\"website\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.BankScrape.class, "getAt", "\"at\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.BankScrape.class, "getInfo", "\"info\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.BankScrape.class, "getExternalId", "\"externalId\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.BankScrape.class, "getRanking", "\"ranking\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.BankScrape.class, "getTags", "\"tags\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.ComplexRelations.BankScrape.class, "getCreatedAt", "\"createdAt\"");
		// The two Invoice roots also register identical scalar lists. Together with the getNumber
		// and getItems mappings earlier, they complete each Invoice's property set.
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Invoice.class, "getDueDate", "\"dueDate\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Invoice.class, "getTotal", "\"total\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Invoice.class, "getPaid", "\"paid\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Invoice.class, "getCanceled", "\"canceled\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Invoice.class, "getVersion", "\"version\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Invoice.class, "getTax", "\"tax\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Invoice.class, "getReference", "\"reference\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Invoice.class, "getCreatedAt", "\"createdAt\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardObjects.Invoice.class, "getModifiedAt", "\"modifiedAt\"");
		// This is the final registration block. Once it finishes, configure returns with no
		// further checks, so a getter left out of these lists has no column mapping in the
		// metamodel.
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Invoice.class, "getDueDate", "\"dueDate\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Invoice.class, "getTotal", "\"total\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Invoice.class, "getPaid", "\"paid\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Invoice.class, "getCanceled", "\"canceled\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Invoice.class, "getVersion", "\"version\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Invoice.class, "getTax", "\"tax\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Invoice.class, "getReference", "\"reference\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Invoice.class, "getCreatedAt", "\"createdAt\"");
		metamodelUtil.registerProperty(hr.fenroria.benchmark.StandardRelations.Invoice.class, "getModifiedAt", "\"modifiedAt\"");
	}
}
