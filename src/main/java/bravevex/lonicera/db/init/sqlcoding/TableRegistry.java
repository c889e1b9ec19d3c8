/*
 * Keeps every known table layout, indexed both by table name and version and by alias and version,
 * so the encoder can take a table's newest layout and the decoder can find the exact layout named
 * in a coded string. The static block registers each layout once at class load. A changed table
 * gets a new version entry and keeps the old one, because column codes follow column positions and
 * strings coded with the old version are looked up by that version.
 */
package bravevex.lonicera.db.init.sqlcoding;

import java.util.Map;

import bravevex.lonicera.util.TwoKeyMap;

/**
 * 表的注册中心
 */
public class TableRegistry {

    /**
     * Both maps hold the same schema objects, and register writes to both so they stay in step.
     */
    private final static TwoKeyMap<String, Integer, TableSchema> byTableName = new TwoKeyMap<>();
    private final static TwoKeyMap<String, Integer, TableSchema> byAlias = new TwoKeyMap<>();

    static {
        //表名，别名，版本号，字段1，字段2, 字段3, ... ... 字段n
        register(new TableSchema("Category,Ca,0,id,parentId,name,type,visibility,isDeprecated,orderNumber,createTime,updateTime,accessTime"));
        register(new TableSchema("Tag,Ta,0,id,name,isDeprecated,orderNumber,deleted,createTime,updateTime,accessTime"));
        register(new TableSchema("TransactionTag,Tt,0,id,transactionId,tagId"));
        register(new TableSchema("Project,Pr,0,id,name,visibility"));
        register(new TableSchema("Merchant,Me,0,id,name,deleted,createTime,updateTime,accessTime"));
        register(new TableSchema("Repayment,Re,0,id,name,createTime,orderNumber,visibility,type,isFinal,blenderId"));
        register(new TableSchema("Blender,Bl,0,id,name,createTime,orderNumber,visibility"));
        register(new TableSchema("UserTransaction,Ut,0,id,type,projectId,accountId,outAccountId,inAccountId,categoryId,merchantId,amount,currencyCode,baseCurrencyCode,baseRate,accountCurrencyCode,accountRate,outCurrencyCode,outRate,inCurrencyCode,inRate,note,datePosted,createTime,latitude,longitude,address,cycleId,notIncludedInBudget,subtype,repaymentTime,repaymentId,blenderId"));
        // Version 1 only appends recorded, so every version-0 column keeps its position and code.
        register(new TableSchema("UserTransaction,Ut,1,id,type,projectId,accountId,outAccountId,inAccountId,categoryId,merchantId,amount,currencyCode,baseCurrencyCode,baseRate,accountCurrencyCode,accountRate,outCurrencyCode,outRate,inCurrencyCode,inRate,note,datePosted,createTime,latitude,longitude,address,cycleId,notIncludedInBudget,subtype,repaymentTime,repaymentId,blenderId,recorded"));
        register(new TableSchema("Account,Ac,0,id,name,type,createTime,balanceTime,updateTime,accessTime,isHidden,balance,limitAmount,currencyCode,visibility,billingDay,repaymentDay,note,orderNumber,isBillingDayInCurrent,isNotShown"));
        // Version 1 only appends iconId at the end, keeping the earlier codes.
        register(new TableSchema("Account,Ac,1,id,name,type,createTime,balanceTime,updateTime,accessTime,isHidden,balance,limitAmount,currencyCode,visibility,billingDay,repaymentDay,note,orderNumber,isBillingDayInCurrent,isNotShown,iconId"));
        register(new TableSchema("AccountBookConfig,Ab,0,id,configName,configValue,updateTime,tableName"));
        register(new TableSchema("Budget,Bu,0,id,categoryId,amount,year,month,createTime,autoTransferToNext,visibility"));
        register(new TableSchema("TransactionLink,Tl,0,id,transactionId,linkId,type,createTime"));
        register(new TableSchema("CycleTransaction,Ct,0,id,type,projectId,accountId,outAccountId,inAccountId,categoryId,merchantId,amount,currencyCode,baseCurrencyCode,baseRate,accountCurrencyCode,accountRate,outCurrencyCode,outRate,inCurrencyCode,inRate,note,datePosted,createTime,latitude,longitude,address,cycleName,cycle,totalTimes,nextTime,children,notIncludedInBudget,hasCharge,chargeAmount,chargeFromOut"));
        register(new TableSchema("Installment,In,0,id,totalPrincipalAmount,totalChargeAmount,periodCount,recordCount,chargeCollectMethod,roundingPrecision,remainderCollectMethod,firstTime,isStopped,isFinished,accountId,installmentAccountId,createTime,orderNumber"));
        register(new TableSchema("InstallmentPeriod,Ip,0,id,installmentId,accountId,principalAmount,chargeAmount,periodNumber,isStopped,isFinished,datePosted,createTime"));
        register(new TableSchema("InstallmentTransaction,It,0,id,installmentId,periodId,transactionId,recordType,createTime"));
        register(new TableSchema("AttachFile,Af,0,id,targetId,targetType,fileId,fileType,refId,visibility,createTime"));
    }

    public static TableSchema findLatest(String tableName) {
        // An unknown table name gives null, and the encoder then leaves that SQL uncoded.
        Map<Integer, TableSchema> map = byTableName.row(tableName);
        if (map == null) {
            return null;
        }

        TableSchema latest = null;
        for (TableSchema schema : map.values()) {
            // Keeps the highest version: Account has versions 0 and 1, so encoding uses version 1
            // with iconId.
            if (latest == null || latest.version < schema.version) {
                latest = schema;
            }
        }

        return latest;
    }

    public static TableSchema find(String tableAlias, int versionAlias) {
        return byAlias.get(tableAlias, versionAlias);
    }

    private static void register(TableSchema tableSchema) {
        byTableName.put(tableSchema.tableName, tableSchema.version, tableSchema);
        byAlias.put(tableSchema.alias, tableSchema.version, tableSchema);
    }

}
